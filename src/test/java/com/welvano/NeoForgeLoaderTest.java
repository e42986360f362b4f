/*
 * Covers three NeoForge pieces. The entry point fills its registries, menu screens and creative
 * tab only when the loader's events are posted. NeoForgeItemAccess inserts into, counts and
 * extracts from a chest, with and without simulation. NeoForgeFluidAccess reads and moves Siphon
 * tank fluid in whole millibuckets. paths is shared with ForgeLoaderTest.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.*;

import com.siphon.api.SiphonFluidApi;
import com.siphon.api.SiphonNetwork;
import com.welvano.fluid.FluidKey;
import com.welvano.neoforge.FabricateNeoForge;
import com.welvano.neoforge.platform.NeoForgeFluidAccess;
import com.welvano.neoforge.platform.NeoForgeItemAccess;
import com.welvano.neoforge.platform.NeoForgeTerminalStacks;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.platform.PlatformItemAccess;
import com.welvano.platform.PlatformTerminalStacks;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModMenus;
import host.LoaderBus;
import host.LoaderStart;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see pom.xml): the registries are global and the Fabric tests fill the same ids. */
class NeoForgeLoaderTest {
    /**
     * Keeps only ids in the mod's namespace, in the order keySet yields them; the callers compare
     * ordered lists.
     */
    static List<String> paths(Registry<?> registry) { return registry.keySet().stream().filter(id -> id.getNamespace().equals(FabricateConstants.MOD_ID)).map(Identifier::getPath).toList(); }

    @Test
    void deferredRegistersFillWhenTheLoaderFiresItsEvents() {
        LoaderBus bus = new LoaderBus();
        // Here the bus is handed to the entry point's constructor directly.
        new FabricateNeoForge(bus);
        // Before the registry events, reading a holder throws an IllegalStateException.
        assertThrows(IllegalStateException.class, ModBlocks.CRAFTER_UNIT::get, "nothing exists before the registry events");
        bus.subscribe(FabricateNeoForge.ClientEvents.class, SubscribeEvent.class);
        LoaderStart.fireRegistries((key, registry) -> bus.post(new RegisterEvent(key, registry)));
        // The screen event is posted after the registry events, before the screen checks below.
        bus.post(new RegisterMenuScreensEvent());

        assertEquals(List.of("crafter_unit", "machine_input_node", "machine_output_node", "processing_manager", "crafting_terminal", "recipe_provider", "pattern_terminal"), paths(BuiltInRegistries.BLOCK));
        // Seven block items first, then the two items with no block.
        assertEquals(List.of("crafter_unit", "machine_input_node", "machine_output_node", "processing_manager", "crafting_terminal", "recipe_provider", "pattern_terminal", "configurator_tool", "recipe_library"), paths(BuiltInRegistries.ITEM));
        assertEquals(7, paths(BuiltInRegistries.BLOCK_ENTITY_TYPE).size());
        assertSame(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(FabricateConstants.MOD_ID, "crafter_unit")), ModBlocks.CRAFTER_UNIT.get());
        assertEquals(List.of("node_name", "processing_manager", "pattern_terminal"), paths(BuiltInRegistries.MENU));
        for (var menu : List.of(ModMenus.NODE_NAME.get(), ModMenus.PROCESSING_MANAGER.get(), ModMenus.PATTERN_TERMINAL.get())) assertNotNull(MenuScreens.getConstructor(menu));
        // Seven entries: crafting_terminal and configurator_tool are not shown in the tab.
        assertEquals(List.of("pattern_terminal", "recipe_library", "recipe_provider", "crafter_unit", "machine_input_node", "machine_output_node", "processing_manager"),
                BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath(FabricateConstants.MOD_ID, "fabricate_tab")).getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());
        // The loader's service files bind the platform bridges to its implementations.
        assertEquals(List.of(NeoForgeItemAccess.class, NeoForgeFluidAccess.class, NeoForgeTerminalStacks.class),
                List.of(PlatformItemAccess.INSTANCE.getClass(), PlatformFluidAccess.INSTANCE.getClass(), PlatformTerminalStacks.INSTANCE.getClass()));
    }

    @Test
    void itemAccessInsertsIntoAndExtractsFromAChest() {
        // A fresh server overworld, independent of TestWorld.
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        Container chest = (Container) level.getBlockEntity(pos);
        NeoForgeItemAccess access = new NeoForgeItemAccess();

        assertFalse(access.hasInventory(level, pos.relative(Direction.UP), Direction.UP));
        // Where there is no inventory, the whole stack of 5 comes back unchanged.
        assertEquals(5, access.insertItem(level, pos.relative(Direction.UP), Direction.UP, new ItemStack(Items.IRON_INGOT, 5), false).getCount(), "no inventory keeps the stack");
        assertTrue(access.insertItem(level, pos, Direction.UP, new ItemStack(Items.IRON_INGOT, 70), true).isEmpty());
        // The simulated insert of 70 reports success but leaves slot 0 empty.
        assertTrue(chest.getItem(0).isEmpty(), "a simulation changes nothing");
        assertTrue(access.insertItem(level, pos, Direction.UP, new ItemStack(Items.IRON_INGOT, 70), false).isEmpty());
        // 70 ingots split into 64 in slot 0 and 6 in slot 1, since an ingot stack holds at most
        // 64.
        assertEquals(List.of(64, 6), List.of(chest.getItem(0).getCount(), chest.getItem(1).getCount()));
        assertEquals(70, access.countExtractable(level, pos, Direction.UP, s -> s.is(Items.IRON_INGOT)));
        assertEquals(10, access.extractItem(level, pos, Direction.UP, s -> s.is(Items.IRON_INGOT), 10, true).getCount());
        // The real extraction takes 10, leaving 60.
        assertEquals(10, access.extractItem(level, pos, Direction.UP, s -> s.is(Items.IRON_INGOT), 10, false).getCount());
        assertEquals(60, access.countExtractable(level, pos, Direction.UP, s -> true), "counting and simulating take nothing");
        // Nothing matches sticks, so the result is empty.
        assertTrue(access.extractItem(level, pos, Direction.UP, s -> s.is(Items.STICK), 10, false).isEmpty());
    }

    @Test
    void fluidAccessReadsSiphonInMillibucketsAndReportsSubunits() {
        // Marks siphon as a loaded mod and sets the unit Siphon rows use.
        ModList.get().mods.add("siphon");
        SiphonFluidApi.rowUnit = SiphonNetwork.DROPLETS_PER_MB;
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos root = new BlockPos(0, 64, 0);
        // The tank holds 4000 mB, that is 4000 × 81 droplets, east of root.
        SiphonFluidApi.addTank(level, root.relative(Direction.EAST), 4000 * 81);
        NeoForgeFluidAccess access = new NeoForgeFluidAccess();
        FluidKey water = FluidKey.of(Fluids.WATER);

        // An empty string means no problem is reported.
        assertEquals("", access.problem());
        // 100 droplets is not a multiple of 81, and nothing moves.
        assertEquals(0, access.insertNetwork(level, root, water, 100, false), "no fraction of a mB moves");
        assertEquals(1000 * 81, access.insertNetwork(level, root, water, 1000 * 81, false));
        assertEquals(Map.of(water, 1000L * 81), access.snapshot(level, root));
        // Extracting 250 mB from 1000 mB leaves 750 mB, still counted in droplets.
        assertEquals(250 * 81, access.extractNetwork(level, root, water, 250 * 81, false));
        assertEquals(Map.of(water, 750L * 81), access.snapshot(level, root));
    }
}
