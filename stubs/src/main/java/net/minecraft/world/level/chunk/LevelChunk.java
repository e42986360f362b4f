// Stand-in for Minecraft's LevelChunk: one 16x16 column's block states and block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Setting a state here runs no onPlace, neighbour, light or ticker updates, unlike Minecraft.
 */
public class LevelChunk {
    private final Level level;
    private final int x, z;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, int x, int z) { this.level = level; this.x = x; this.z = z; }

    public int x() { return x; }
    public int z() { return z; }
    public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Map<BlockPos, BlockState> getBlockStates() { return states; }
    public List<BlockEntity> blockEntityList() { return new ArrayList<>(blockEntities.values()); }

    /** Returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        BlockEntity entity = blockEntities.get(pos);
        // The old entity still sits at its position while it reacts, so it can drop its contents.
        if (entity != null && (old.getBlock() != state.getBlock() || !state.hasBlockEntity())) { entity.preRemoveSideEffects(pos, old); entity.setRemoved(); blockEntities.remove(pos); entity = null; }
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock block) { BlockEntity created = block.newBlockEntity(pos, state); if (created != null) addBlockEntity(created); }
        return old;
    }
    /**
     * An entity replaced at that position is not marked removed here, unlike Minecraft.
     */
    public void addBlockEntity(BlockEntity entity) { entity.setLevel(level); entity.clearRemoved(); blockEntities.put(entity.getBlockPos(), entity); }
}
