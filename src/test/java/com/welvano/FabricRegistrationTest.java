/*
 * Boots the test world and checks that each block, block entity type, item and menu sits in the
 * built-in registries under the mod's namespace, and that each RegistrySupplier hands back that
 * very registered instance. Block items are checked to point at their blocks, and the creative
 * tab's contents and order are pinned. A pattern terminal is then placed and its menu type opened,
 * to show the registered types build the mod's own classes. Last, the three platform bridges must
 * resolve to the Fabric implementations.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.fabric.platform.FabricFluidAccess;
import com.welvano.fabric.platform.FabricItemAccess;
import com.welvano.fabric.platform.FabricTerminalStacks;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.platform.PlatformItemAccess;
import com.welvano.platform.PlatformTerminalStacks;
import com.welvano.registry.ModBlockEntities;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;
import com.welvano.registry.ModMenus;
import com.welvano.registry.RegistrySupplier;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;

class FabricRegistrationTest {
    /**
     * Every lookup goes through this helper, so only entries in the FabricateConstants.MOD_ID
     * namespace are compared.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath(FabricateConstants.MOD_ID, path); }

    @Test
    void onInitializeRegistersEveryPieceAndFillsTheHolders() {
        // The assertions read what boot registered, so it has to run before anything else.
        TestWorld.boot();
        // Each map keys a registry path to its holder, and the path is also the assertion message
        // so a failure names the entry; blocks and block entity types share the same seven paths.
        Map<String, RegistrySupplier<?>> blocks = Map.of("crafter_unit", ModBlocks.CRAFTER_UNIT, "machine_input_node", ModBlocks.MACHINE_INPUT_NODE,
                "machine_output_node", ModBlocks.MACHINE_OUTPUT_NODE, "processing_manager", ModBlocks.PROCESSING_MANAGER,
                "crafting_terminal", ModBlocks.CRAFTING_REQUEST_TERMINAL, "recipe_provider", ModBlocks.RECIPE_PROVIDER, "pattern_terminal", ModBlocks.PATTERN_TERMINAL);
        Map<String, RegistrySupplier<?>> types = Map.of("crafter_unit", ModBlockEntities.CRAFTER_UNIT, "machine_input_node", ModBlockEntities.MACHINE_INPUT_NODE,
                "machine_output_node", ModBlockEntities.MACHINE_OUTPUT_NODE, "processing_manager", ModBlockEntities.PROCESSING_MANAGER,
                "crafting_terminal", ModBlockEntities.CRAFTING_REQUEST_TERMINAL, "recipe_provider", ModBlockEntities.RECIPE_PROVIDER, "pattern_terminal", ModBlockEntities.PATTERN_TERMINAL);
        // Items hold two more paths than blocks, configurator_tool and recipe_library, which have
        // no block; that is why the BlockItem check below walks the blocks map, not this one.
        Map<String, RegistrySupplier<?>> items = Map.of("crafter_unit", ModItems.CRAFTER_UNIT, "machine_input_node", ModItems.MACHINE_INPUT_NODE,
                "machine_output_node", ModItems.MACHINE_OUTPUT_NODE, "processing_manager", ModItems.PROCESSING_MANAGER,
                "crafting_terminal", ModItems.CRAFTING_REQUEST_TERMINAL, "recipe_provider", ModItems.RECIPE_PROVIDER, "pattern_terminal", ModItems.PATTERN_TERMINAL,
                "configurator_tool", ModItems.CONFIGURATOR_TOOL, "recipe_library", ModItems.RECIPE_LIBRARY);
        // assertSame checks identity, not equality: the holder must return the registered object
        // itself.
        blocks.forEach((path, holder) -> assertSame(BuiltInRegistries.BLOCK.getValue(id(path)), holder.get(), path));
        types.forEach((path, holder) -> assertSame(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id(path)), holder.get(), path));
        items.forEach((path, holder) -> assertSame(BuiltInRegistries.ITEM.getValue(id(path)), holder.get(), path));
        // For each of the seven block paths, the item under the same path must be a BlockItem
        // whose block is that same instance; any other item type fails on the cast.
        blocks.forEach((path, holder) -> assertSame(holder.get(), ((BlockItem) items.get(path).get()).getBlock(), path));
        assertSame(BuiltInRegistries.MENU.getValue(id("pattern_terminal")), ModMenus.PATTERN_TERMINAL.get());
        assertSame(BuiltInRegistries.MENU.getValue(id("processing_manager")), ModMenus.PROCESSING_MANAGER.get());
        assertSame(BuiltInRegistries.MENU.getValue(id("node_name")), ModMenus.NODE_NAME.get());
        // The list is ordered and has seven entries: crafting_terminal and configurator_tool are
        // not shown in the Fabric tab.
        assertEquals(List.of("pattern_terminal", "recipe_library", "recipe_provider", "crafter_unit", "machine_input_node", "machine_output_node", "processing_manager"),
                BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("fabricate_tab")).getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());
        // The registered type builds the mod's entity for its block, and the menu type the mod's menu.
        TestWorld world = new TestWorld();
        assertInstanceOf(PatternTerminalBlockEntity.class, world.place(BlockPos.ZERO, ModBlocks.PATTERN_TERMINAL.get()));
        // The menu type builds a menu from container id 1 and the player's inventory.
        assertInstanceOf(PatternTerminalMenu.class, ModMenus.PATTERN_TERMINAL.get().create(1, world.player().getInventory()));
        // The loader's service files bind the platform bridges to its implementations.
        assertEquals(List.of(FabricItemAccess.class, FabricFluidAccess.class, FabricTerminalStacks.class),
                List.of(PlatformItemAccess.INSTANCE.getClass(), PlatformFluidAccess.INSTANCE.getClass(), PlatformTerminalStacks.INSTANCE.getClass()));
    }
}
