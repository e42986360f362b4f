/*
 * Starts the Forge entry point on a LoaderBus and checks that its holders stay empty until the
 * loader fires its registry events. Those events are then posted through the bus, followed by
 * client setup with its queued work. After that the test checks the blocks, items, block entity
 * types, menus, menu screens, the creative tab and the platform service bindings. The order of
 * these steps is fixed: holders are read only after the events, and screens only after client
 * setup has run.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.*;

import com.welvano.forge.FabricateForge;
import com.welvano.forge.platform.ForgeFluidAccess;
import com.welvano.forge.platform.ForgeItemAccess;
import com.welvano.forge.platform.ForgeTerminalStacks;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.platform.PlatformItemAccess;
import com.welvano.platform.PlatformTerminalStacks;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModMenus;
import host.LoaderBus;
import host.LoaderStart;
import java.util.List;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own (see pom.xml): the registries are global and the Fabric tests fill the same ids. */
class ForgeLoaderTest {
    @Test
    void deferredRegistersFillWhenTheLoaderFiresItsEvents() {
        LoaderBus bus = new LoaderBus();
        // The loading context holding the bus is set before the entry point is built.
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(bus));
        new FabricateForge();
        // Before the registry events, reading a holder throws a RuntimeException.
        assertThrows(RuntimeException.class, ModBlocks.CRAFTER_UNIT::get, "nothing exists before the registry events");
        // Registers the @SubscribeEvent methods of FabricateForge.ClientEvents on the bus.
        bus.subscribe(FabricateForge.ClientEvents.class, SubscribeEvent.class);
        // fireRegistries calls back once per registry, and each call is posted as a RegisterEvent.
        LoaderStart.fireRegistries((key, registry) -> bus.post(new RegisterEvent(key, registry)));
        // runWork executes the work queued by client setup, before the screen constructors are
        // checked below.
        bus.post(new FMLClientSetupEvent()).runWork();

        // The block paths must appear in exactly this order.
        assertEquals(List.of("crafter_unit", "machine_input_node", "machine_output_node", "processing_manager", "crafting_terminal", "recipe_provider", "pattern_terminal"), NeoForgeLoaderTest.paths(BuiltInRegistries.BLOCK));
        // Nine items: the seven block items plus two without a block.
        assertEquals(9, NeoForgeLoaderTest.paths(BuiltInRegistries.ITEM).size());
        assertEquals(7, NeoForgeLoaderTest.paths(BuiltInRegistries.BLOCK_ENTITY_TYPE).size());
        assertSame(BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath(FabricateConstants.MOD_ID, "pattern_terminal")), ModBlocks.PATTERN_TERMINAL.get());
        assertEquals(List.of("node_name", "processing_manager", "pattern_terminal"), NeoForgeLoaderTest.paths(BuiltInRegistries.MENU));
        // Each of the three menu types must have a screen constructor bound.
        for (var menu : List.of(ModMenus.NODE_NAME.get(), ModMenus.PROCESSING_MANAGER.get(), ModMenus.PATTERN_TERMINAL.get())) assertNotNull(MenuScreens.getConstructor(menu));
        // The Forge tab also lists the configurator.
        assertEquals(8, BuiltInRegistries.CREATIVE_MODE_TAB.getValue(Identifier.fromNamespaceAndPath(FabricateConstants.MOD_ID, "fabricate_tab")).getDisplayItems().size());
        // The loader's service files bind the platform bridges to its implementations.
        assertEquals(List.of(ForgeItemAccess.class, ForgeFluidAccess.class, ForgeTerminalStacks.class),
                List.of(PlatformItemAccess.INSTANCE.getClass(), PlatformFluidAccess.INSTANCE.getClass(), PlatformTerminalStacks.INSTANCE.getClass()));
    }
}
