// Stand-in for Minecraft's ServerLevel: ticks block entities through their blocks' tickers, saves and reloads chunks and data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Unloaded chunks as the game keeps them on disk: states and each block entity's saved tag. */
    private final Map<Long, SavedChunk> savedChunks = new HashMap<>();
    private record SavedChunk(Map<BlockPos, BlockState> states, Map<BlockPos, CompoundTag> entities) {}

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public RecipeAccess recipeAccess() { return server.getRecipeManager(); }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    public List<ServerPlayer> players() { return players; }

    /** One game tick: runs the ticker each block asks for, then the players' open menus. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        gameTime++;
        List<BlockEntity> entities = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) entities.addAll(chunk.blockEntityList());
        for (BlockEntity entity : entities) {
            if (entity.isRemoved() || getBlockEntity(entity.getBlockPos()) != entity) continue;
            BlockState state = getBlockState(entity.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
        for (ServerPlayer player : new ArrayList<>(players)) player.tick();
    }

    /** Unloads a chunk the way the game does: block entities are saved to tags and marked removed. */
    public void unloadChunk(int x, int z) {
        long key = chunkKey(x, z);
        LevelChunk chunk = chunks.remove(key);
        unloaded.add(key);
        if (chunk == null) return;
        Map<BlockPos, CompoundTag> tags = new HashMap<>();
        for (BlockEntity entity : chunk.blockEntityList()) { tags.put(entity.getBlockPos(), entity.saveWithoutMetadata(registryAccess())); entity.setRemoved(); }
        savedChunks.put(key, new SavedChunk(new HashMap<>(chunk.getBlockStates()), tags));
    }
    /** A block entity's tag as its unloaded chunk holds it on disk (null if none), open to edits as a world written by an older version. */
    public CompoundTag savedTag(BlockPos pos) { SavedChunk saved = savedChunks.get(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)); return saved == null ? null : saved.entities().get(pos); }
    /** Loads a chunk back: each block entity is rebuilt from its saved tag. */
    public void loadChunk(int x, int z) {
        long key = chunkKey(x, z);
        unloaded.remove(key);
        SavedChunk saved = savedChunks.remove(key);
        if (saved == null) return;
        LevelChunk chunk = new LevelChunk(this, x, z);
        chunk.getBlockStates().putAll(saved.states());
        saved.entities().forEach((pos, tag) -> { BlockEntity entity = BlockEntity.loadStatic(pos, saved.states().get(pos), tag, registryAccess()); if (entity != null) chunk.addBlockEntity(entity); });
        chunks.put(key, chunk);
    }
    /** Saves and reloads every loaded chunk, so all block entities are rebuilt from their tags (a restart). */
    public void reloadChunks() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) { unloadChunk(chunk.x(), chunk.z()); loadChunk(chunk.x(), chunk.z()); }
    }
}
