// Stand-in for the Siphon fluid API: tanks placed at positions; the network of a position is every tank touching it or touching such a tank.
package com.siphon.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public final class SiphonFluidApi {
    private SiphonFluidApi() {}
    private static final Map<ServerLevel, Map<BlockPos, SingleVariantStorage<FluidVariant>>> TANKS = new WeakHashMap<>();

    public static int apiVersion() { return 1; }
    /** Host side: droplets per unit of a snapshot row's amount. Siphon counts droplets under Fabric (1) and mB under NeoForge and Forge (81); their starts set it. */
    public static long rowUnit = 1;

    /** Host/test side: puts a tank of the given capacity (droplets) at a position. */
    public static SingleVariantStorage<FluidVariant> addTank(ServerLevel level, BlockPos pos, long capacity) {
        SingleVariantStorage<FluidVariant> tank = new SingleVariantStorage<>() {
            @Override protected FluidVariant getBlankVariant() { return FluidVariant.blank(); }
            @Override protected long getCapacity(FluidVariant variant) { return capacity; }
        };
        TANKS.computeIfAbsent(level, l -> new HashMap<>()).put(pos.immutable(), tank);
        return tank;
    }

    private static List<SingleVariantStorage<FluidVariant>> reach(ServerLevel level, BlockPos root) {
        Map<BlockPos, SingleVariantStorage<FluidVariant>> tanks = TANKS.getOrDefault(level, Map.of());
        List<SingleVariantStorage<FluidVariant>> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>(Set.of(root.immutable()));
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(List.of(root.immutable()));
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            for (Direction d : Direction.values()) {
                BlockPos next = at.relative(d);
                if (tanks.containsKey(next) && seen.add(next)) { found.add(tanks.get(next)); pending.add(next); }
            }
        }
        return found;
    }

    public static SiphonNetwork network(ServerLevel level, BlockPos root) { return new SiphonNetwork(reach(level, root)); }

    public static List<FluidSnapshot> snapshot(ServerLevel level, BlockPos root) {
        List<FluidSnapshot> rows = new ArrayList<>();
        for (SingleVariantStorage<FluidVariant> tank : reach(level, root)) rows.add(new FluidSnapshot(new SiphonFluid(tank.variant.getFluid(), tank.amount, tank.variant.getComponentsPatch()), tank.amount / rowUnit));
        return rows;
    }
}
