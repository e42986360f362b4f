// Stand-in for Minecraft's DimensionDataStorage: one instance per data type, encoded to tags on save and decoded on first use.
package net.minecraft.world.level.saveddata;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, SavedDataType<?>> types = new HashMap<>();
    /** The saved form, as the game keeps it in the world's data folder. */
    private final Map<String, Tag> saved = new HashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) { this.registries = registries; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        String key = type.id().toString();
        SavedData data = cache.get(key);
        if (data == null && saved.containsKey(key)) { data = type.codec().parse(registries.createSerializationContext(NbtOps.INSTANCE), saved.get(key)).getOrThrow(); cache.put(key, data); types.put(key, type); }
        return (T) data;
    }
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) { data = type.constructor().get(); set(type, data); }
        return data;
    }
    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type.id().toString(), data); types.put(type.id().toString(), type); data.setDirty(); }

    /** Encodes every dirty entry to its tag and clears the dirty flags. */
    @SuppressWarnings("unchecked")
    public void save() {
        cache.forEach((key, data) -> {
            if (!data.isDirty()) return;
            SavedDataType<SavedData> type = (SavedDataType<SavedData>) types.get(key);
            saved.put(key, type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), data).getOrThrow());
            data.setDirty(false);
        });
    }
    /** Forgets the live instances, so the next lookup decodes the saved tag (as after a restart). */
    public void reload() { cache.clear(); }
}
