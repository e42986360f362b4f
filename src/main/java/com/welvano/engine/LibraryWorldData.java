/*
 * Stores recipe libraries as saved data of the overworld, so a lookup from any dimension reaches
 * the same instance. The raw NBT lives in root, and decoded holds recipe lists by library id.
 * Whenever the codec encodes the data, those lists are written back into root's Libraries
 * compound. get casts to ServerLevel, so it must be called with a server level, and it refreshes
 * the registry lookup that encoding uses.
 */
package com.welvano.engine;

import com.welvano.recipe.EncodedRecipe;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;

public final class LibraryWorldData extends SavedData
{
    CompoundTag root = new CompoundTag();
    final Map<String, List<EncodedRecipe>> decoded = new java.util.LinkedHashMap<>();
    private HolderLookup.Provider lookup;
    /**
     * Decoding wraps the stored tag as root without parsing it. Encoding goes through snapshot
     * using the lookup that get last set.
     */
    private static final SavedDataType<LibraryWorldData> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("fabricate_tss_addon", "recipe_libraries"), LibraryWorldData::new, CompoundTag.CODEC.xmap(tag -> { LibraryWorldData data = new LibraryWorldData(); data.root = tag; return data; }, data -> data.snapshot(data.lookup)), null);
    // With no stored libraries yet, the first legacy archive file found is imported.
    public static LibraryWorldData get(Level level) { LibraryWorldData data = ((ServerLevel) level).getServer().overworld().getDataStorage().computeIfAbsent(TYPE); data.lookup = level.registryAccess(); if (!data.root.contains("Libraries")) { Path worldRoot = ((ServerLevel) level).getServer().getWorldPath(LevelResource.ROOT); for (Path legacy : List.of(worldRoot.resolve("dimensions/minecraft/overworld/data/fabricate_recipe_libraries.dat"), worldRoot.resolve("dimensions/minecraft/overworld/data/minecraft/fabricate_recipe_libraries.dat"), worldRoot.resolve("data/fabricate_recipe_libraries.dat"), worldRoot.resolve("data/minecraft/fabricate_recipe_libraries.dat"))) { if (Files.isRegularFile(legacy)) { try { CompoundTag saved = NbtIo.readCompressed(legacy, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("data"); if (!saved.contains("Libraries")) throw new IllegalStateException("Legacy recipe archive is invalid; original file retained"); data.root = saved; data.setDirty(); } catch (IOException failure) { throw new IllegalStateException("Cannot read legacy recipe archive; original file retained", failure); } break; } } } return data; }
    /**
     * Each decoded list is saved under Recipes in the compound for its id inside root's Libraries.
     * Every root entry is then deep-copied into the returned tag, so the saved tag shares no
     * children with root.
     */
    private CompoundTag snapshot(HolderLookup.Provider lookup) { CompoundTag tag = new CompoundTag(), libraries = RecipeLibraries.compound(root, "Libraries"); decoded.forEach((id, recipes) -> { ListTag list = new ListTag(); for (EncodedRecipe recipe : recipes) list.add(recipe.save(lookup)); RecipeLibraries.compound(libraries, id).put("Recipes", list); }); for (String key : root.keySet()) tag.put(key, root.get(key).copy()); return tag; }
}
