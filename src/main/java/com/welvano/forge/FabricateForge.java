/*
 * Registers the add-on's seven blocks, their block items, two standalone items, seven block entity
 * types, three menu types and one creative tab through Forge deferred registers under the
 * "fabricate_tss_addon" namespace, and binds client screens to the three menus. The constructor
 * queues each entry as a lazy supplier and passes the returned RegistryObject handles into the
 * shared holders in ModBlocks, ModItems, ModBlockEntities and ModMenus. Last, it attaches every
 * deferred register to the mod event bus, and the entries are built from there. Item and block
 * entity suppliers call get() on block handles, so they depend on the block entries being built
 * before theirs. ClientEvents runs only on the client, and only after registration, when it
 * resolves the menu holders to register screen factories.
 */
package com.welvano.forge;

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
import com.welvano.client.screen.NodeNameScreen;
import com.welvano.client.screen.PatternTerminalScreen;
import com.welvano.client.screen.ProcessingManagerScreen;
import com.welvano.item.ConfiguratorItem;
import com.welvano.menu.NodeNameMenu;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.menu.ProcessingManagerMenu;
import com.welvano.registry.ModBlockEntities;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;
import com.welvano.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

@Mod("fabricate_tss_addon")
public class FabricateForge {

    /**
     * Each deferred register gathers suppliers for one registry type under the same namespace; no
     * supplier runs until the register is attached to the mod event bus at the end of the
     * constructor.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "fabricate_tss_addon");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "fabricate_tss_addon");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fabricate_tss_addon");
    private static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "fabricate_tss_addon");
    private static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "fabricate_tss_addon");

    /** The game needs an item's id in its properties before the item is built. */
    private static Item.Properties item(String name) {
        // Callers pass the same name they register under, as in item("crafter_unit") inside
        // ITEMS.register("crafter_unit", ...), so the id in the properties matches the registry
        // key of the built item.
        return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("fabricate_tss_addon", name)));
    }

    /** A block's too, as for an item. */
    private static BlockBehaviour.Properties block(String name) {
        // Built fresh on each call, so every block supplier gets its own properties object to
        // chain strength and sound onto.
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("fabricate_tss_addon", name)));
    }

    public FabricateForge() {
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        // The placeholder is filled with the fixed text "Fabricate", so the line logs "Registering
        // Fabricate components on Forge...".
        FabricateConstants.LOGGER.info("Registering {} components on Forge...", "Fabricate");

        // Each lambda runs later, when the block registry is built; strength sets hardness and
        // blast resistance to one value, 2.5 here, 2.0 for both nodes and 3.0 for the manager,
        // crafting terminal, recipe provider and pattern terminal.
        RegistryObject<Block> crafter = BLOCKS.register("crafter_unit", () -> new CrafterUnitBlock(block("crafter_unit").strength(2.5f).sound(SoundType.METAL)));
        RegistryObject<Block> inNode = BLOCKS.register("machine_input_node", () -> new MachineInputNodeBlock(block("machine_input_node").strength(2.0f).sound(SoundType.METAL)));
        RegistryObject<Block> outNode = BLOCKS.register("machine_output_node", () -> new MachineOutputNodeBlock(block("machine_output_node").strength(2.0f).sound(SoundType.METAL)));
        RegistryObject<Block> manager = BLOCKS.register("processing_manager", () -> new ProcessingManagerBlock(block("processing_manager").strength(3.0f).sound(SoundType.METAL)));
        RegistryObject<Block> terminal = BLOCKS.register("crafting_terminal", () -> new CraftingRequestTerminalBlock(block("crafting_terminal").strength(3.0f).sound(SoundType.METAL)));
        RegistryObject<Block> recipeProvider = BLOCKS.register("recipe_provider", () -> new RecipeProviderBlock(block("recipe_provider").strength(3.0f).sound(SoundType.METAL)));
        RegistryObject<Block> patternTerminal = BLOCKS.register("pattern_terminal", () -> new PatternTerminalBlock(block("pattern_terminal").strength(3.0f).sound(SoundType.METAL)));

        // The holders receive handles whose blocks don't exist yet, so any code reading ModBlocks
        // must wait until block registration has run before calling get on them.
        ModBlocks.CRAFTER_UNIT.set(crafter);
        ModBlocks.MACHINE_INPUT_NODE.set(inNode);
        ModBlocks.MACHINE_OUTPUT_NODE.set(outNode);
        ModBlocks.PROCESSING_MANAGER.set(manager);
        ModBlocks.CRAFTING_REQUEST_TERMINAL.set(terminal);
        ModBlocks.RECIPE_PROVIDER.set(recipeProvider);
        ModBlocks.PATTERN_TERMINAL.set(patternTerminal);

        // crafter.get() sits inside the supplier on purpose: it resolves only when the item is
        // built, after the block entry exists, whereas calling it here in the constructor would
        // fail because nothing is registered yet.
        RegistryObject<BlockItem> crafterItem = ITEMS.register("crafter_unit", () -> new BlockItem(crafter.get(), item("crafter_unit")));
        RegistryObject<BlockItem> inItem = ITEMS.register("machine_input_node", () -> new BlockItem(inNode.get(), item("machine_input_node")));
        RegistryObject<BlockItem> outItem = ITEMS.register("machine_output_node", () -> new BlockItem(outNode.get(), item("machine_output_node")));
        RegistryObject<BlockItem> managerItem = ITEMS.register("processing_manager", () -> new BlockItem(manager.get(), item("processing_manager")));
        RegistryObject<BlockItem> terminalItem = ITEMS.register("crafting_terminal", () -> new BlockItem(terminal.get(), item("crafting_terminal")));
        RegistryObject<BlockItem> recipeProviderItem = ITEMS.register("recipe_provider", () -> new BlockItem(recipeProvider.get(), item("recipe_provider")));
        RegistryObject<BlockItem> patternTerminalItem = ITEMS.register("pattern_terminal", () -> new BlockItem(patternTerminal.get(), item("pattern_terminal")));
        
        // The configurator is the only item here with its own class; stacksTo(1) keeps each one in
        // a slot of its own.
        RegistryObject<net.minecraft.world.item.Item> configItem = ITEMS.register("configurator_tool", () -> new ConfiguratorItem(item("configurator_tool").stacksTo(1)));
        // A plain Item with no behaviour of its own, limited to one per stack.
        RegistryObject<net.minecraft.world.item.Item> libraryItem = ITEMS.register("recipe_library", () -> new net.minecraft.world.item.Item(item("recipe_library").stacksTo(1)));

        // The two standalone items are typed as Item handles while the seven block items are
        // BlockItem handles; both kinds go to the ModItems holders the same way.
        ModItems.CRAFTER_UNIT.set(crafterItem);
        ModItems.MACHINE_INPUT_NODE.set(inItem);
        ModItems.MACHINE_OUTPUT_NODE.set(outItem);
        ModItems.PROCESSING_MANAGER.set(managerItem);
        ModItems.CRAFTING_REQUEST_TERMINAL.set(terminalItem);
        ModItems.RECIPE_PROVIDER.set(recipeProviderItem);
        ModItems.PATTERN_TERMINAL.set(patternTerminalItem);
        ModItems.CONFIGURATOR_TOOL.set(configItem);
        ModItems.RECIPE_LIBRARY.set(libraryItem);

        // Builder.of binds the entity factory to the one block that may host it, so a crafter_unit
        // entity is valid only on the crafter block; build(null) passes no data-fixer type.
        RegistryObject<BlockEntityType<CrafterUnitBlockEntity>> crafterBE = BLOCK_ENTITIES.register("crafter_unit", () -> BlockEntityType.Builder.of(CrafterUnitBlockEntity::new, crafter.get()).build(null));
        RegistryObject<BlockEntityType<MachineInputNodeBlockEntity>> inBE = BLOCK_ENTITIES.register("machine_input_node", () -> BlockEntityType.Builder.of(MachineInputNodeBlockEntity::new, inNode.get()).build(null));
        RegistryObject<BlockEntityType<MachineOutputNodeBlockEntity>> outBE = BLOCK_ENTITIES.register("machine_output_node", () -> BlockEntityType.Builder.of(MachineOutputNodeBlockEntity::new, outNode.get()).build(null));
        RegistryObject<BlockEntityType<ProcessingManagerBlockEntity>> managerBE = BLOCK_ENTITIES.register("processing_manager", () -> BlockEntityType.Builder.of(ProcessingManagerBlockEntity::new, manager.get()).build(null));
        RegistryObject<BlockEntityType<CraftingRequestTerminalBlockEntity>> terminalBE = BLOCK_ENTITIES.register("crafting_terminal", () -> BlockEntityType.Builder.of(CraftingRequestTerminalBlockEntity::new, terminal.get()).build(null));
        RegistryObject<BlockEntityType<RecipeProviderBlockEntity>> providerBE = BLOCK_ENTITIES.register("recipe_provider", () -> BlockEntityType.Builder.of(RecipeProviderBlockEntity::new, recipeProvider.get()).build(null));
        RegistryObject<BlockEntityType<PatternTerminalBlockEntity>> patternBE = BLOCK_ENTITIES.register("pattern_terminal", () -> BlockEntityType.Builder.of(PatternTerminalBlockEntity::new, patternTerminal.get()).build(null));

        // As with blocks, these holders only resolve after the block entity registry has been
        // built.
        ModBlockEntities.CRAFTER_UNIT.set(crafterBE);
        ModBlockEntities.MACHINE_INPUT_NODE.set(inBE);
        ModBlockEntities.MACHINE_OUTPUT_NODE.set(outBE);
        ModBlockEntities.PROCESSING_MANAGER.set(managerBE);
        ModBlockEntities.CRAFTING_REQUEST_TERMINAL.set(terminalBE);
        ModBlockEntities.RECIPE_PROVIDER.set(providerBE);
        ModBlockEntities.PATTERN_TERMINAL.set(patternBE);

        // The node-name menu type goes straight into its holder because nothing else in the
        // constructor needs its handle, unlike the other two.
        ModMenus.NODE_NAME.set(MENUS.register("node_name", () -> new MenuType<>(NodeNameMenu::new, FeatureFlags.DEFAULT_FLAGS)));
        // Each MenuType wraps the menu's constructor as its factory and is enabled under the
        // default feature flags, so it needs no experimental flag.
        RegistryObject<MenuType<ProcessingManagerMenu>> managerMenu = MENUS.register("processing_manager", () -> new MenuType<>(ProcessingManagerMenu::new, FeatureFlags.DEFAULT_FLAGS));
        RegistryObject<MenuType<PatternTerminalMenu>> patternMenu = MENUS.register("pattern_terminal", () -> new MenuType<>(PatternTerminalMenu::new, FeatureFlags.DEFAULT_FLAGS));
        ModMenus.PROCESSING_MANAGER.set(managerMenu);
        ModMenus.PATTERN_TERMINAL.set(patternMenu);

        // The tab lists all nine items; the order of the accept calls is the order they appear in
        // the tab, starting with the pattern terminal and ending with the configurator.
        CREATIVE_TABS.register("fabricate_tab", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.fabricate_tss_addon"))
                .icon(() -> new ItemStack(patternTerminalItem.get()))
                .displayItems((params, output) -> {
                    output.accept(patternTerminalItem.get());
                    output.accept(libraryItem.get());
                    output.accept(recipeProviderItem.get());
                    output.accept(crafterItem.get());
                    output.accept(inItem.get());
                    output.accept(outItem.get());
                    output.accept(managerItem.get());
                    output.accept(configItem.get());
                })
                .build());

        // Attaching each register to the mod bus is what makes Forge run the queued suppliers, so
        // every register call above is placed before these five lines.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
    }

    /**
     * Subscribed on the mod bus and only for the client distribution, so the screen classes are
     * never loaded on a dedicated server.
     */
    @Mod.EventBusSubscriber(modid = "fabricate_tss_addon", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientEvents {
        @SubscribeEvent
        public static void registerScreens(FMLClientSetupEvent event) {
            // enqueueWork runs the body on the main thread after parallel setup, so the screen
            // registrations are not made from a worker thread.
            event.enqueueWork(() -> {
                // Each factory builds the screen for its menu type when that menu is opened for
                // this player; ModMenus holders are resolved here because registration has
                // finished by client setup.
                MenuScreens.register(ModMenus.NODE_NAME.get(), (menu, playerInventory, title) -> new NodeNameScreen(menu, playerInventory, title));
                MenuScreens.register(ModMenus.PROCESSING_MANAGER.get(), (menu, playerInventory, title) -> new ProcessingManagerScreen(menu, playerInventory, title));
                MenuScreens.register(ModMenus.PATTERN_TERMINAL.get(), (menu, playerInventory, title) -> new PatternTerminalScreen(menu, playerInventory, title));
            });
        }
    }
}
