// Stand-in for Minecraft's ServerChunkCache: looks up loaded chunks without loading any.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;
    public ServerChunkCache(ServerLevel level) { this.level = level; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunkNow(x, z); }
}
