// Stand-in for Fabric's block API lookup: asks the registered providers for an API (e.g. item storage) at a block side.
package net.fabricmc.fabric.api.lookup.v1.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockApiLookup<A, C> {
    @FunctionalInterface public interface BlockApiProvider<A, C> { A find(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context); }
    private final List<BlockApiProvider<A, C>> providers = new ArrayList<>();
    private BlockApiLookup() {}
    public static <A, C> BlockApiLookup<A, C> get(Class<A> api, Class<C> context) { return new BlockApiLookup<>(); }
    public void registerFallback(BlockApiProvider<A, C> provider) { providers.add(provider); }
    /** Null when no provider answers for that block side. */
    public A find(Level level, BlockPos pos, C context) {
        BlockState state = level.getBlockState(pos); BlockEntity be = level.getBlockEntity(pos);
        for (BlockApiProvider<A, C> p : providers) { A api = p.find(level, pos, state, be, context); if (api != null) return api; }
        return null;
    }
}
