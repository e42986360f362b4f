// Stand-in for Minecraft's MinecraftServer: an overworld and a nether, recipes, registries, a world folder and the tick loop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final RegistryAccess registries;
    private final RecipeManager recipes;
    private final Path worldPath;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer() { this(RegistryAccess.EMPTY, new RecipeManager()); }
    /** The host creates the server on the thread that will tick it; the world folder is a new temp folder. */
    public MinecraftServer(RegistryAccess registries, RecipeManager recipes) {
        this.registries = registries;
        this.recipes = recipes;
        try { worldPath = Files.createTempDirectory("world"); } catch (IOException e) { throw new UncheckedIOException(e); }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public RegistryAccess registryAccess() { return registries; }
    public RecipeManager getRecipeManager() { return recipes; }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public void tickServer() { for (ServerLevel level : levels.values()) level.tick(); }
    /** What the game does on save: every level's saved data is written to tags. */
    public void saveAll() { for (ServerLevel level : levels.values()) level.getDataStorage().save(); }
    /** A restart in place: saved data and block entities are read back from the tags written by a save. */
    public void reload() { saveAll(); for (ServerLevel level : levels.values()) { level.getDataStorage().reload(); level.reloadChunks(); } }
}
