// Stand-in for Forge's Capability: finds a handler on a block entity's side.
package net.minecraftforge.common.capabilities;

import java.util.function.BiFunction;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.util.LazyOptional;

public final class Capability<T> {
    private final BiFunction<BlockEntity, Direction, T> provider;
    Capability(BiFunction<BlockEntity, Direction, T> provider) { this.provider = provider; }
    /** BlockEntity.getCapability(cap, side) calls this. */
    public LazyOptional<T> getCapability(BlockEntity blockEntity, Direction side) { return LazyOptional.ofNullable(provider.apply(blockEntity, side)); }
}
