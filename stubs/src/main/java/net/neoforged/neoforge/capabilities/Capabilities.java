// Stand-in for NeoForge's Capabilities: the item and fluid block capabilities, over game Containers and block entities that are fluid handlers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

public final class Capabilities {
    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, Direction> BLOCK = new BlockCapability<>(
                (be, side) -> be instanceof Container container ? VanillaContainerWrapper.of(container) : null);
    }
    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, Direction> BLOCK = new BlockCapability<>(
                (be, side) -> Capabilities.<ResourceHandler<FluidResource>>fluid(be));
    }
    // A machine's block entity that is a fluid ResourceHandler offers it on every side.
    @SuppressWarnings("unchecked")
    private static <T> T fluid(Object be) { return be instanceof ResourceHandler<?> handler ? (T) handler : null; }
}
