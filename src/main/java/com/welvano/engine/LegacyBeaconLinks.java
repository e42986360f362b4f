/*
 * Uses reflection over Tom's Storage classes to find the block entities that share a beacon
 * channel with a given one and can reach each other's inventory. It reads the source's channel id,
 * looks up that channel's connector list for the source's level, and resolves each entry to a
 * block entity. It keeps those that form an exporter/receiver pair with the source. Reflection
 * failures are rethrown as IllegalStateException instead of yielding an empty list.
 */
package com.welvano.engine;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class LegacyBeaconLinks {
    private LegacyBeaconLinks() {}

    /** Finds the block entities linked to the source over Tom's Storage beacon channels, read through reflection. */
    public static List<BlockEntity> links(BlockEntity source) {
        if (!source.getClass().getName().startsWith("com.tom.storagemod.")) return Collections.emptyList();
        try {
            var type = source.getClass(); Method channelMethod;
            try { channelMethod = type.getMethod("getChannel"); }
            catch (NoSuchMethodException ignored) { return Collections.emptyList(); }
            UUID channelId = (UUID) channelMethod.invoke(source);
            // A source with no channel, or with a beacon level of zero or below, links to nothing.
            if (channelId == null || ((Number) type.getMethod("getBeaconLevel").invoke(source)).intValue() <= 0) return Collections.emptyList();
            var registry = Class.forName("com.tom.storagemod.util.RemoteConnections");
            Object connections = registry.getMethod("get", Level.class).invoke(null, source.getLevel());
            Object channel = registry.getMethod("getChannel", UUID.class).invoke(connections, channelId);
            if (channel == null) return Collections.emptyList();
            Collection<?> locations = (Collection<?>) channel.getClass().getField("connectors").get(channel);
            var result = new ArrayList<BlockEntity>();
            // Iterates over a copy of the connector collection, so the reflective calls inside the
            // loop never walk the live collection.
            for (Object entry : new ArrayList<>(locations)) {
                @SuppressWarnings("unchecked") var dim = (ResourceKey<Level>) entry.getClass().getField("dim").get(entry);
                var pos = new BlockPos(entry.getClass().getField("x").getInt(entry), entry.getClass().getField("y").getInt(entry), entry.getClass().getField("z").getInt(entry));
                var remote = new NetworkAddress(dim, pos).device(source.getLevel());
                // Skips unresolved, self, removed, entries that no longer hold a block entity with the
                // source's channel method, and entries whose channel no longer matches.
                if (remote == null || remote == source || remote.isRemoved() || !channelMethod.getDeclaringClass().isInstance(remote) || !channelId.equals(channelMethod.invoke(remote))) continue;
                boolean exporting = (Boolean) type.getMethod("isRemote").invoke(source);
                boolean otherExporting = (Boolean) remote.getClass().getMethod("isRemote").invoke(remote);
                // Exactly one side of the pair must report isRemote, so two exporters or two
                // receivers never link.
                if (exporting == otherExporting) continue;
                var exporter = exporting ? source : remote; var receiver = exporting ? remote : source;
                int receiverLevel = ((Number) receiver.getClass().getMethod("getBeaconLevel").invoke(receiver)).intValue();
                if (receiverLevel <= 0) continue;
                // The exporter's getInventoryFrom is found by its shape: a level-compatible first
                // parameter and an int. If it is missing, the exception is thrown directly,
                // outside the reflective-exception wrapper.
                Method access = Arrays.stream(exporter.getClass().getMethods())
                    .filter(m -> m.getName().equals("getInventoryFrom") && m.getParameterCount()==2 && m.getParameterTypes()[0].isInstance(receiver.getLevel()) && m.getParameterTypes()[1]==int.class)
                    .findFirst().orElseThrow(() -> new IllegalStateException("Missing Tom inventory link access check"));
                // Example: if the source reports isRemote and the remote does not, the source is
                // the exporter and is queried with the remote's level and beacon level, say 2. A
                // non-null answer adds the remote, whichever side exported.
                if (access.invoke(exporter, receiver.getLevel(), receiverLevel) != null) result.add(remote);
            }
            return result;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Tom's beacon linking contract changed", error);
        }
    }
}
