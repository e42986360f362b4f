/*
 * Stores fluids that could not be delivered, grouped by the network address they came from. The
 * data lives on the overworld, so one store serves every dimension. retain adds fluids to a buffer
 * for each address. refund finds the records within reach of a network, flushes them through the
 * platform fluid access to the root, and drops buffers that end up empty. Reach covers the
 * network's nodes and devices plus each of their six neighbours.
 */
package com.welvano.fluid;

import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.NetworkAddress;
import com.welvano.platform.PlatformFluidAccess;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class FluidRecoveryData extends SavedData {
    /**
     * Insertion-ordered, so listings and refunds follow the order in which origins were first
     * recorded.
     */
    private final Map<NetworkAddress, FluidBuffer> records = new LinkedHashMap<>();
    private static final SavedDataType<FluidRecoveryData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("fabricate_tss_addon", "fluid_recovery"), FluidRecoveryData::new, CompoundTag.CODEC.xmap(t -> load(t, null), d -> d.save(new CompoundTag(), null)), null);
    public static FluidRecoveryData get(ServerLevel level) { return level.getServer().overworld().getDataStorage().computeIfAbsent(TYPE); }
    /**
     * Entries whose Origin cannot be loaded are skipped, along with their fluids.
     */
    private static FluidRecoveryData load(CompoundTag tag, HolderLookup.Provider registries) { FluidRecoveryData data = new FluidRecoveryData(); ListTag list = tag.getListOrEmpty("Records"); for (int i = 0; i < list.size(); i++) { CompoundTag t = list.getCompoundOrEmpty(i); NetworkAddress address = NetworkAddress.load(t, "Origin"); if (address != null) { FluidBuffer buffer = new FluidBuffer(); buffer.load(t.getListOrEmpty("Fluids")); data.records.put(address, buffer); } } return data; }
    /**
     * An empty list does nothing and leaves the data clean. Otherwise the fluids merge into the
     * origin's buffer.
     */
    public void retain(NetworkAddress origin, List<FluidAmount> fluids) { if (fluids.isEmpty()) return; records.computeIfAbsent(origin, k -> new FluidBuffer()).addAll(fluids); setDirty(); }
    public List<String> descriptions() { return records.entrySet().stream().flatMap(e -> e.getValue().contents().stream().map(f -> (e.getKey().dimension() == null ? "local" : e.getKey().dimension().identifier()) + " " + e.getKey().toShortString() + ": " + f.display())).toList(); }
    /**
     * Starts with the root's local nodes and the root itself. Then, for each device not already in
     * the set, it adds that device and the local nodes around it, read from the device's own
     * level.
     */
    private Set<NetworkAddress> recoveryReach(ServerLevel level, BlockPos root) {
        HashSet<NetworkAddress> buses = new HashSet<>();
        ArrayList<BlockEntity> devices = new ArrayList<>(CraftingNetwork.devices(level, root));
        for (BlockPos pos : CraftingNetwork.localNodes(level, root)) buses.add(NetworkAddress.of(level, pos));
        buses.add(NetworkAddress.of(level, root));
        for (BlockEntity device : devices) if (!buses.contains(NetworkAddress.of(device))) { for (BlockPos pos : CraftingNetwork.localNodes(device.getLevel(), device.getBlockPos())) buses.add(NetworkAddress.of(device.getLevel(), pos)); buses.add(NetworkAddress.of(device)); }
        HashSet<NetworkAddress> reach = new HashSet<>(buses);
        // Adding all six neighbours lets a record whose origin sits next to a node or device still
        // be found.
        for (NetworkAddress address : buses) for (Direction direction : Direction.values()) reach.add(new NetworkAddress(address.dimension(), address.pos().relative(direction)));
        return reach;
    }
    public List<String> descriptions(ServerLevel level, BlockPos root) { Set<NetworkAddress> reach = recoveryReach(level, root); return records.entrySet().stream().filter(e -> reach.contains(e.getKey())).flatMap(e -> e.getValue().contents().stream().map(f -> e.getKey().dimension().identifier() + " " + e.getKey().toShortString() + ": " + f.display())).toList(); }
    public void refund(ServerLevel level, BlockPos root) {
        Set<NetworkAddress> reach = recoveryReach(level, root);
        for (Map.Entry<NetworkAddress, FluidBuffer> entry : records.entrySet()) if (reach.contains(entry.getKey())) PlatformFluidAccess.INSTANCE.flush(level, root, entry.getValue());
        // Buffers that the flush leaves non-empty stay recorded for a later refund, and emptied
        // ones are removed. The data is marked dirty even when nothing was in reach.
        records.values().removeIf(FluidBuffer::isEmpty); setDirty();
    }
    /**
     * Each record becomes a compound with the address under Origin and the buffer list under
     * Fluids, matching what load reads back.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { ListTag list = new ListTag(); records.forEach((origin, buffer) -> { CompoundTag t = new CompoundTag(); origin.save(t, "Origin"); t.put("Fluids", buffer.save()); list.add(t); }); tag.put("Records", list); return tag; }
}
