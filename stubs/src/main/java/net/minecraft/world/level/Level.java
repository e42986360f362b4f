// Stand-in for Minecraft's Level: block states and block entities held per chunk, with chunks that can be unloaded.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    /** An item dropped into the world; the level keeps them so a run can see what was dropped. */
    public record Drop(Vec3 pos, ItemStack stack) {}

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registries;
    private final boolean clientSide;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Set<Long> unloaded = new HashSet<>();
    protected long gameTime;
    private final List<Drop> drops = new ArrayList<>();

    protected Level(ResourceKey<Level> dimension, RegistryAccess registries, boolean clientSide) { this.dimension = dimension; this.registries = registries; this.clientSide = clientSide; }

    public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public RegistryAccess registryAccess() { return registries; }
    public abstract RecipeAccess recipeAccess();
    public MinecraftServer getServer() { return null; }
    public long getGameTime() { return gameTime; }

    protected static long chunkKey(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }
    /** The chunk, or null while it is unloaded; chunks never touched exist empty. */
    public LevelChunk getChunkNow(int x, int z) { long key = chunkKey(x, z); return unloaded.contains(key) ? null : chunks.computeIfAbsent(key, k -> new LevelChunk(this, x, z)); }
    private LevelChunk chunkAt(BlockPos pos) { return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isLoaded(BlockPos pos) { return !unloaded.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)); }
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    @Override public BlockState getBlockState(BlockPos pos) { LevelChunk chunk = chunkAt(pos); return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { LevelChunk chunk = chunkAt(pos); return chunk == null ? null : chunk.getBlockEntity(pos); }

    /** Replaces the state; a new block creates its block entity, a replaced one runs the old entity's preRemoveSideEffects. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = chunkAt(pos);
        if (chunk == null) return false;
        BlockState old = chunk.setBlockState(pos, state);
        if (old == null) return false;
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3); }
    /** Places an entity loaded elsewhere (e.g. from a saved tag) at its position. */
    public void setBlockEntity(BlockEntity entity) { LevelChunk chunk = chunkAt(entity.getBlockPos()); if (chunk != null) chunk.addBlockEntity(entity); }

    /** Block updates would go to the clients' copies of the level; the stand-in client keeps none. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public boolean mayInteract(Player player, BlockPos pos) { return true; }
    /** NeoForge's level extension: the capability offered at a block face. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) { return capability.getCapability(this, pos, getBlockState(pos), null, context); }

    public void addDrop(Vec3 pos, ItemStack stack) { drops.add(new Drop(pos, stack)); }
    public List<Drop> getDrops() { return drops; }
}
