/*
 * Registers every block, item, block entity type, menu type and the creative tab for the
 * fabricate_tss_addon namespace when Fabric starts the mod. Work runs in a fixed order because
 * later steps use earlier results: block items wrap the block instances, block entity types name
 * the blocks they may attach to, and the creative tab lists the item instances. After each group
 * is registered, the instances are stored through set on the ModBlocks, ModItems, ModBlockEntities
 * and ModMenus fields, which is how code outside this method reaches them. The client initializer
 * reads ModMenus back with get, so it depends on this method having run first.
 */
package com.welvano.fabric;

import com.welvano.FabricateConstants;
import com.welvano.block.CrafterUnitBlock;
import com.welvano.block.CraftingRequestTerminalBlock;
import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.MachineOutputNodeBlock;
import com.welvano.block.PatternTerminalBlock;
import com.welvano.block.ProcessingManagerBlock;
import com.welvano.block.RecipeProviderBlock;
import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.CraftingRequestTerminalBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.block.entity.RecipeProviderBlockEntity;
import com.welvano.item.ConfiguratorItem;
import com.welvano.menu.NodeNameMenu;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.menu.ProcessingManagerMenu;
import com.welvano.registry.ModBlockEntities;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;
import com.welvano.registry.ModMenus;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Main Fabric entrypoint; it has no state of its own, and every object it creates is either held
 * in a local of onInitialize or handed to the Mod* holders.
 */
public class FabricateFabric implements ModInitializer {
    /**
     * Every registry path and ResourceKey in this class goes through here, so all share one
     * namespace; for example, id("crafter_unit") gives fabricate_tss_addon:crafter_unit.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("fabricate_tss_addon", path);
    }

    /**
     * Called once by the Fabric loader; the five sections below must keep their order, since each
     * later section passes instances made by an earlier one.
     */
    @Override
    public void onInitialize() {
        // The {} placeholder is filled with the second argument, so the logged text reads
        // "Registering Fabricate components on Fabric...".
        FabricateConstants.LOGGER.info("Registering {} components on Fabric...", "Fabricate");

        // ── Blocks ──────────────────────────────────────────────────────────
        Block crafterUnit = Registry.register(BuiltInRegistries.BLOCK, id("crafter_unit"),
                new CrafterUnitBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("crafter_unit")))
                        .strength(2.5f).sound(SoundType.METAL)));

        // strength(float) sets both the break time and the blast resistance to the same value: 2.0
        // here and for the output node, 2.5 for the crafter unit, and 3.0 for the manager, both
        // terminals and the recipe provider.
        Block machineInputNode = Registry.register(BuiltInRegistries.BLOCK, id("machine_input_node"),
                new MachineInputNodeBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("machine_input_node")))
                        .strength(2.0f).sound(SoundType.METAL)));

        Block machineOutputNode = Registry.register(BuiltInRegistries.BLOCK, id("machine_output_node"),
                new MachineOutputNodeBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("machine_output_node")))
                        .strength(2.0f).sound(SoundType.METAL)));

        Block processingManager = Registry.register(BuiltInRegistries.BLOCK, id("processing_manager"),
                new ProcessingManagerBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("processing_manager")))
                        .strength(3.0f).sound(SoundType.METAL)));

        Block craftingRequestTerminal = Registry.register(BuiltInRegistries.BLOCK, id("crafting_terminal"),
                new CraftingRequestTerminalBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("crafting_terminal")))
                        .strength(3.0f).sound(SoundType.METAL)));

        Block recipeProvider = Registry.register(BuiltInRegistries.BLOCK, id("recipe_provider"),
                new RecipeProviderBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("recipe_provider")))
                        .strength(3.0f).sound(SoundType.METAL)));

        // Each setId key repeats the path passed to Registry.register, so the id the block carries
        // in its properties agrees with the id it is registered under; changing one path means
        // changing both.
        Block patternTerminal = Registry.register(BuiltInRegistries.BLOCK, id("pattern_terminal"),
                new PatternTerminalBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, id("pattern_terminal")))
                        .strength(3.0f).sound(SoundType.METAL)));

        // The blocks are stored only after all seven are registered, so any code reading ModBlocks
        // during the block section above would not yet see them.
        ModBlocks.CRAFTER_UNIT.set(crafterUnit);
        ModBlocks.MACHINE_INPUT_NODE.set(machineInputNode);
        ModBlocks.MACHINE_OUTPUT_NODE.set(machineOutputNode);
        ModBlocks.PROCESSING_MANAGER.set(processingManager);
        ModBlocks.CRAFTING_REQUEST_TERMINAL.set(craftingRequestTerminal);
        ModBlocks.RECIPE_PROVIDER.set(recipeProvider);
        ModBlocks.PATTERN_TERMINAL.set(patternTerminal);

        // ── Items ────────────────────────────────────────────────────────────
        Item crafterUnitItem = Registry.register(BuiltInRegistries.ITEM, id("crafter_unit"),
                new BlockItem(crafterUnit, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("crafter_unit")))));

        // Each BlockItem wraps the block instance registered above, so this section cannot move
        // before the block section. Reusing a block's path is allowed because blocks and items
        // live in separate registries.
        Item machineInputNodeItem = Registry.register(BuiltInRegistries.ITEM, id("machine_input_node"),
                new BlockItem(machineInputNode, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("machine_input_node")))));

        Item machineOutputNodeItem = Registry.register(BuiltInRegistries.ITEM, id("machine_output_node"),
                new BlockItem(machineOutputNode, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("machine_output_node")))));

        Item processingManagerItem = Registry.register(BuiltInRegistries.ITEM, id("processing_manager"),
                new BlockItem(processingManager, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("processing_manager")))));

        Item craftingRequestTerminalItem = Registry.register(BuiltInRegistries.ITEM, id("crafting_terminal"),
                new BlockItem(craftingRequestTerminal, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("crafting_terminal")))));

        Item recipeProviderItem = Registry.register(BuiltInRegistries.ITEM, id("recipe_provider"),
                new BlockItem(recipeProvider, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("recipe_provider")))));

        Item patternTerminalItem = Registry.register(BuiltInRegistries.ITEM, id("pattern_terminal"),
                new BlockItem(patternTerminal, new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("pattern_terminal")))));

        // stacksTo(1) limits an inventory slot to a single configurator.
        Item configuratorItem = Registry.register(BuiltInRegistries.ITEM, id("configurator_tool"),
                new ConfiguratorItem(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("configurator_tool")))
                        .stacksTo(1)));

        // A plain Item with no subclass, so it has only the default item behaviour; like the
        // configurator, it stacks to one.
        Item recipeLibraryItem = Registry.register(BuiltInRegistries.ITEM, id("recipe_library"),
                new Item(new Item.Properties()
                        .setId(ResourceKey.create(Registries.ITEM, id("recipe_library")))
                        .stacksTo(1)));

        // The nine item fields cover the seven block items plus the two standalone items.
        ModItems.CRAFTER_UNIT.set(crafterUnitItem);
        ModItems.MACHINE_INPUT_NODE.set(machineInputNodeItem);
        ModItems.MACHINE_OUTPUT_NODE.set(machineOutputNodeItem);
        ModItems.PROCESSING_MANAGER.set(processingManagerItem);
        ModItems.CRAFTING_REQUEST_TERMINAL.set(craftingRequestTerminalItem);
        ModItems.RECIPE_PROVIDER.set(recipeProviderItem);
        ModItems.PATTERN_TERMINAL.set(patternTerminalItem);
        ModItems.CONFIGURATOR_TOOL.set(configuratorItem);
        ModItems.RECIPE_LIBRARY.set(recipeLibraryItem);

        // ── Block Entities ───────────────────────────────────────────────────
        BlockEntityType<CrafterUnitBlockEntity> craftUnitBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("crafter_unit"),
                FabricBlockEntityTypeBuilder.create(CrafterUnitBlockEntity::new, crafterUnit).build());

        // Each type pairs a block entity constructor with the one block it may attach to; the
        // world creates that block entity only for a block listed here, so these calls need the
        // block instances from the first section.
        BlockEntityType<MachineInputNodeBlockEntity> inputNodeBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("machine_input_node"),
                FabricBlockEntityTypeBuilder.create(MachineInputNodeBlockEntity::new, machineInputNode).build());

        BlockEntityType<MachineOutputNodeBlockEntity> outputNodeBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("machine_output_node"),
                FabricBlockEntityTypeBuilder.create(MachineOutputNodeBlockEntity::new, machineOutputNode).build());

        BlockEntityType<ProcessingManagerBlockEntity> managerBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("processing_manager"),
                FabricBlockEntityTypeBuilder.create(ProcessingManagerBlockEntity::new, processingManager).build());

        BlockEntityType<CraftingRequestTerminalBlockEntity> requestTerminalBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("crafting_terminal"),
                FabricBlockEntityTypeBuilder.create(CraftingRequestTerminalBlockEntity::new, craftingRequestTerminal).build());

        BlockEntityType<RecipeProviderBlockEntity> recipeProviderBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("recipe_provider"),
                FabricBlockEntityTypeBuilder.create(RecipeProviderBlockEntity::new, recipeProvider).build());

        BlockEntityType<PatternTerminalBlockEntity> patternTerminalBE = Registry.register(
                BuiltInRegistries.BLOCK_ENTITY_TYPE, id("pattern_terminal"),
                FabricBlockEntityTypeBuilder.create(PatternTerminalBlockEntity::new, patternTerminal).build());

        // Block entity classes that need their own type can reach it through these fields once
        // this point has run.
        ModBlockEntities.CRAFTER_UNIT.set(craftUnitBE);
        ModBlockEntities.MACHINE_INPUT_NODE.set(inputNodeBE);
        ModBlockEntities.MACHINE_OUTPUT_NODE.set(outputNodeBE);
        ModBlockEntities.PROCESSING_MANAGER.set(managerBE);
        ModBlockEntities.CRAFTING_REQUEST_TERMINAL.set(requestTerminalBE);
        ModBlockEntities.RECIPE_PROVIDER.set(recipeProviderBE);
        ModBlockEntities.PATTERN_TERMINAL.set(patternTerminalBE);

        // ── Menus ────────────────────────────────────────────────────────────
        ModMenus.NODE_NAME.set(Registry.register(BuiltInRegistries.MENU,
                id("node_name"),
                new MenuType<>(NodeNameMenu::new, FeatureFlags.DEFAULT_FLAGS)));

        // The constructor reference is the factory MenuType uses to build the menu from a
        // container id and the player inventory on the side that receives the open request.
        MenuType<ProcessingManagerMenu> managerMenu = Registry.register(BuiltInRegistries.MENU,
                id("processing_manager"),
                new MenuType<>(ProcessingManagerMenu::new, FeatureFlags.DEFAULT_FLAGS));

        // Menu types share paths with blocks, but the menu registry is separate, so
        // fabricate_tss_addon:pattern_terminal does not clash with the block of that name.
        MenuType<PatternTerminalMenu> patternTerminalMenu = Registry.register(BuiltInRegistries.MENU,
                id("pattern_terminal"),
                new MenuType<>(PatternTerminalMenu::new, FeatureFlags.DEFAULT_FLAGS));

        // NODE_NAME was stored inline when it was registered; the other two are stored here from
        // locals.
        ModMenus.PROCESSING_MANAGER.set(managerMenu);
        ModMenus.PATTERN_TERMINAL.set(patternTerminalMenu);

        // ── Creative Tab ─────────────────────────────────────────────────────
        Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB, id("fabricate_tab"),
                FabricCreativeModeTab.builder()
                        .title(Component.translatable("itemGroup.fabricate_tss_addon"))
                        .icon(() -> new ItemStack(patternTerminalItem))
                        .displayItems((params, output) -> {
                            // The lambda captures the item locals and runs when the tab contents
                            // are built, after registration has finished; the call order here sets
                            // the display order, starting with the pattern terminal, which is also
                            // the tab icon.
                            output.accept(patternTerminalItem);
                            output.accept(recipeLibraryItem);
                            output.accept(recipeProviderItem);
                            output.accept(crafterUnitItem);
                            output.accept(machineInputNodeItem);
                            output.accept(machineOutputNodeItem);
                            output.accept(processingManagerItem);
                        })
                        .build());
    }
}
