// Stand-in for Forge's ForgeCapabilities: item handlers over game Containers, fluid handlers from block entities that are tanks.
package net.minecraftforge.common.capabilities;

import net.minecraft.world.Container;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.wrapper.InvWrapper;

public final class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>((be, side) -> be instanceof IItemHandler handler ? handler : be instanceof Container container ? new InvWrapper(container) : null);
    public static final Capability<IFluidHandler> FLUID_HANDLER = new Capability<>((be, side) -> be instanceof IFluidHandler handler ? handler : null);
}
