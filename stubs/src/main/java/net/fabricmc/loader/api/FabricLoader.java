// Stand-in for Fabric's loader: knows which mods the stand-in world provides or found on the class path.
package net.fabricmc.loader.api;

import java.util.LinkedHashSet;
import java.util.Set;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    // The game, the loader, Fabric API, the storage mod and Siphon all come with the stand-ins; FabricStart adds the mods it reads.
    private final Set<String> mods = new LinkedHashSet<>(Set.of("minecraft", "fabricloader", "fabric-api", "toms_storage", "siphon"));
    public static FabricLoader getInstance() { return INSTANCE; }
    public boolean isModLoaded(String id) { return mods.contains(id); }
    public void addMod(String id) { mods.add(id); }
}
