/*
 * Finds the group of Recipe Provider blocks this block belongs to and rates it. calculateCluster
 * flood-fills across face-adjacent, loaded provider block entities, passes the whole connected run
 * to partition, keeps the group that contains this block and maps its size to a synergy tier.
 * partition depends only on the set of positions, so members of one connected run that see the
 * same loaded neighbors derive the same grouping. Nothing is cached; each call walks the world
 * again.
 */
package com.welvano.block.entity;

import com.welvano.registry.ModBlockEntities;
import com.tom.storagemod.block.IInventoryCable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Recipe Provider block entity. Acts as a StorageMod cable and groups with
 * adjacent providers into clusters of at most 3x3x3 blocks; larger clusters
 * reach higher synergy tiers.
 */
public class RecipeProviderBlockEntity extends BlockEntity implements IInventoryCable {

    /**
     * Result of one cluster calculation; memberPositions is the group built by partition, stored
     * as given, and blockCount is its size.
     */
    public static class ClusterInfo {
        public final int blockCount;
        public final int synergyTier;
        public final int recipesPerBlock;
        public final int totalCapacity;
        public final Set<BlockPos> memberPositions;

        public ClusterInfo(int blockCount, int synergyTier, int recipesPerBlock, int totalCapacity,
                Set<BlockPos> memberPositions) {
            this.blockCount = blockCount;
            this.synergyTier = synergyTier;
            this.recipesPerBlock = recipesPerBlock;
            this.totalCapacity = totalCapacity;
            this.memberPositions = memberPositions;
        }
    }

    public RecipeProviderBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RECIPE_PROVIDER.get(), pos, blockState);
    }

    /**
     * With no level yet, the block counts as a lone tier-1 group with capacity 1.
     */
    public ClusterInfo calculateCluster() {
        if (level == null) return new ClusterInfo(1, 1, 1, 1, Collections.singleton(worldPosition));

        // Positions are marked visited when queued rather than when removed, so none enters the
        // queue twice; unloaded neighbors end the walk in that direction.
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(worldPosition);
        visited.add(worldPosition);
        while (!queue.isEmpty()) {
            BlockPos pos = queue.remove();
            for (var dir : Direction.values()) {
                BlockPos neighbor = pos.relative(dir);
                if (!visited.contains(neighbor) && level.isLoaded(neighbor)
                        && level.getBlockEntity(neighbor) instanceof RecipeProviderBlockEntity) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        // partition puts every position in exactly one group, and visited always holds this block,
        // so orElseThrow cannot fail here.
        var cluster = partition(visited).stream().filter(group -> group.contains(worldPosition)).findFirst().orElseThrow();
        int count = cluster.size();
        int tier, recipesPerBlock;
        // A count of 27 gives tier 5, 20 to 26 gives tier 4, 14 to 19 gives tier 3, and 7 to 13
        // gives tier 2; anything smaller is tier 1. A group never exceeds 27 blocks, so tier 5
        // needs a full 3x3x3 cube.
        if (count >= 27)      { tier = 5; recipesPerBlock = 5; }
        else if (count >= 20) { tier = 4; recipesPerBlock = 4; }
        else if (count >= 14) { tier = 3; recipesPerBlock = 3; }
        else if (count >= 7)  { tier = 2; recipesPerBlock = 2; }
        else                  { tier = 1; recipesPerBlock = 1; }
        // Capacity is size times recipes per block; for example, 14 blocks at tier 3 give 42.
        return new ClusterInfo(count, tier, recipesPerBlock, count * recipesPerBlock, cluster);
    }

    /**
     * Splits the positions into connected groups whose bounding box never
     * exceeds 3 blocks along any axis.
     */
    public static List<Set<BlockPos>> partition(Set<BlockPos> positions) {
        // Ordering by x, then y, then z makes each seed the lowest remaining position, so the
        // result does not depend on the input set's iteration order.
        Set<BlockPos> remaining = new TreeSet<>(
                Comparator.comparingInt(BlockPos::getX)
                        .thenComparingInt(BlockPos::getY)
                        .thenComparingInt(BlockPos::getZ));
        remaining.addAll(positions);
        List<Set<BlockPos>> cubes = new ArrayList<>();
        while (!remaining.isEmpty()) {
            BlockPos seed = remaining.iterator().next();
            Set<BlockPos> cube = new HashSet<>(); cube.add(seed); remaining.remove(seed);
            Queue<BlockPos> queue = new ArrayDeque<>(); queue.add(seed);
            int minX = seed.getX(), maxX = minX, minY = seed.getY(), maxY = minY, minZ = seed.getZ(), maxZ = minZ;
            // A neighbor joins only if the bounding box that includes it still spans at most 3
            // blocks (max minus min at most 2) on every axis. Since the box only grows, a neighbor
            // refused once stays refused for this group and is left in remaining for a later
            // group.
            while (!queue.isEmpty()) {
                BlockPos current = queue.remove();
                for (var dir : Direction.values()) {
                    BlockPos neighbor = current.relative(dir);
                    if (!remaining.contains(neighbor)) continue;
                    int nMinX = Math.min(minX, neighbor.getX()), nMaxX = Math.max(maxX, neighbor.getX());
                    int nMinY = Math.min(minY, neighbor.getY()), nMaxY = Math.max(maxY, neighbor.getY());
                    int nMinZ = Math.min(minZ, neighbor.getZ()), nMaxZ = Math.max(maxZ, neighbor.getZ());
                    if (nMaxX-nMinX > 2 || nMaxY-nMinY > 2 || nMaxZ-nMinZ > 2) continue;
                    minX=nMinX; maxX=nMaxX; minY=nMinY; maxY=nMaxY; minZ=nMinZ; maxZ=nMaxZ;
                    cube.add(neighbor); remaining.remove(neighbor); queue.add(neighbor);
                }
            }
            // Groups are connected but need not be full cubes; for example, five blocks in a row
            // along x split into groups of 3 and 2.
            cubes.add(cube);
        }
        return cubes;
    }
}
