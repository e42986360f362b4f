/*
 * Names a device by dimension and block position, resolves it against a context level, and saves
 * it to NBT under a key the caller chooses.
 */
package com.welvano.engine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

public record NetworkAddress(ResourceKey<Level> dimension, BlockPos pos)
{
    public static NetworkAddress of(BlockEntity device) { return of(device.getLevel(), device.getBlockPos()); }
    public static NetworkAddress of(Level level, BlockPos pos) { return new NetworkAddress(level.dimension(), pos.immutable()); }
    /**
     * A null dimension, or one matching the context, resolves to the context itself. Otherwise the
     * server's level is used, and the result is null when the context has no server.
     */
    public Level level(Level context) { return dimension == null || dimension.equals(context.dimension()) ? context : context.getServer() == null ? null : context.getServer().getLevel(dimension); }
    public boolean loaded(Level context) { Level world = level(context); return world != null && world.isLoaded(pos); }
    /**
     * getChunkNow returns only chunks already loaded, so this lookup never loads a chunk. Shifting
     * by 4 converts block coordinates to chunk coordinates; for example, x=35 gives 2 and x=-1
     * gives -1.
     */
    public BlockEntity device(Level context) { Level world = level(context); if (!(world instanceof ServerLevel server)) return null; LevelChunk chunk = server.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); return chunk == null ? null : chunk.getBlockEntity(pos); }
    public String toShortString() { return pos.toShortString(); }
    /**
     * The position is stored as a packed long under key, and the dimension goes under key plus
     * "Dimension" only when it is known.
     */
    public void save(CompoundTag tag, String key) { tag.putLong(key, pos.asLong()); if (dimension != null) tag.putString(key + "Dimension", dimension.identifier().toString()); }
    /**
     * A missing key yields null. An absent or unparseable dimension loads as null, which level()
     * resolves to the context's own level.
     */
    public static NetworkAddress load(CompoundTag tag, String key) { if (!tag.contains(key)) return null; String savedDimension = tag.getStringOr(key + "Dimension", ""); Identifier id = savedDimension.isEmpty() ? null : Identifier.tryParse(savedDimension); return new NetworkAddress(id == null ? null : ResourceKey.create(Registries.DIMENSION, id), BlockPos.of(tag.getLongOr(key, 0L))); }
}
