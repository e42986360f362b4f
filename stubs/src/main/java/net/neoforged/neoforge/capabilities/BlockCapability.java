// Stand-in for NeoForge's BlockCapability: finds a handler for a block face from the block entity there.
package net.neoforged.neoforge.capabilities;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final BiFunction<BlockEntity, C, T> provider;
    BlockCapability(BiFunction<BlockEntity, C, T> provider) { this.provider = provider; }
    /** Level.getCapability(cap, pos, context) calls this; null when nothing at pos offers the capability. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        return be == null ? null : provider.apply(be, context);
    }
}
