/*
 * Keeps each crafting network's pattern library in world-saved data. The "Anchors" entries map a
 * node address to a library id, and each library's metadata holds its order, priority, pause,
 * deletion and backup records. bind chooses or creates the library for a position and its local
 * nodes. list decodes a library once into a cached mutable list, and stamp gives recipes a
 * world-wide sequence number. Public queries go through libraries, which migrates terminals and
 * managers on the network, collects every anchored id and lets reconcile rename recipes that share
 * an id across libraries but differ in content. Import paths deduplicate by content fingerprint
 * and honour deletion marks.
 */
package com.welvano.engine;

import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.block.entity.ProcessingManagerBlockEntity;
import com.welvano.block.entity.RecipeProviderBlockEntity;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.ProcessingRecipe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Canonical, device-independent storage for the shared pattern library of each network. */
public final class RecipeLibraries {

	private RecipeLibraries() {}

	/**
	 * Puts the empty child into parent before reading it back, so writes to the returned tag are
	 * kept in parent rather than lost in a detached tag.
	 */
	static CompoundTag compound(CompoundTag parent, String key) {
		if (!parent.contains(key)) parent.put(key, new CompoundTag());
		return parent.getCompoundOrEmpty(key);
	}

	/**
	 * Saves the NetworkAddress into a scratch tag and reads back the fields written under the
	 * Anchor prefix, giving a "dimension/packedPos" key. Missing fields fall back to "" and 0.
	 */
	private static String address(Level level, BlockPos pos) {
		CompoundTag tag = new CompoundTag();
		NetworkAddress.of(level, pos).save(tag, "Anchor");
		return tag.getStringOr("AnchorDimension", "") + "/" + tag.getLongOr("Anchor", 0L);
	}

	/**
	 * Copies into a new set so that adding pos leaves the network's collection untouched, and pos
	 * counts even when it is not itself a node.
	 */
	private static Set<BlockPos> localNodes(Level level, BlockPos pos) {
		Set<BlockPos> nodes = new HashSet<>(CraftingNetwork.localNodes(level, pos));
		nodes.add(pos);
		return nodes;
	}

	/**
	 * The position's own anchor wins. Otherwise the lexicographically smallest neighbour id is
	 * used, so neighbours bound to "b…" and "a…" give "a…", or a random UUID when no neighbour is
	 * bound. Only unanchored nodes are rebound, so one network can keep several libraries.
	 */
	private static String bind(Level level, BlockPos pos) {
		var data = LibraryWorldData.get(level); var anchors = compound(data.root, "Anchors");
		Set<BlockPos> nodes = localNodes(level, pos);
		TreeSet<String> candidates = new TreeSet<>();
		for (BlockPos p : nodes) { String id = anchors.getStringOr(address(level, p), ""); if (!id.isEmpty()) candidates.add(id); }
		String id = anchors.getStringOr(address(level, pos), "");
		if (id.isEmpty()) id = candidates.isEmpty() ? UUID.randomUUID().toString() : candidates.first();
		compound(compound(data.root, "Libraries"), id);
		// Anchor every still unbound node to the chosen library.
		for (BlockPos p : nodes) if (!anchors.contains(address(level, p))) anchors.putString(address(level, p), id);
		data.setDirty();
		return id;
	}

	/**
	 * Decodes "Recipes" only on the first call per id and then returns the same cached list, so
	 * add, set and removeIf by callers change the cache, not the saved tag.
	 */
	private static List<EncodedRecipe> list(Level level, String id) {
		var data = LibraryWorldData.get(level);
		return data.decoded.computeIfAbsent(id, key -> {
			List<EncodedRecipe> result = new ArrayList<>();
			ListTag saved = compound(compound(data.root, "Libraries"), key).getListOrEmpty("Recipes");
			for (int i = 0; i < saved.size(); i++)
				result.add(EncodedRecipe.load(saved.getCompoundOrEmpty(i), level.registryAccess()));
			return result;
		});
	}

	private static CompoundTag metadata(Level level, String id) {
		return compound(compound(LibraryWorldData.get(level).root, "Libraries"), id);
	}

	/**
	 * Assigns an order only the first time a recipe id appears in this library. "Sequence" is
	 * shared by all libraries, so orders compare across them: with Sequence 41 a new recipe gets
	 * 42.
	 */
	private static void stamp(Level level, String library, EncodedRecipe recipe) {
		var data = LibraryWorldData.get(level); var order = compound(metadata(level, library), "Order");
		if (!order.contains(recipe.getId().toString())) {
			long next = data.root.getLongOr("Sequence", 0L) + 1L; data.root.putLong("Sequence", next);
			order.putLong(recipe.getId().toString(), next);
		}
		data.setDirty();
	}

	/** Returns the library bound to this terminal, migrating the terminal's legacy recipes first. */
	public static List<EncodedRecipe> local(PatternTerminalBlockEntity terminal) {
		Level level = terminal.getLevel(); String id = bind(level, terminal.getBlockPos()); List<EncodedRecipe> target = list(level, id);
		// Migration reruns if the terminal was never migrated, is now bound to another library, or
		// the library lacks "Initialized".
		if (!terminal.libraryMigrated() || !terminal.recipeLibraryId().equals(id) || !metadata(level, id).getBooleanOr("Initialized", false)) {
			// Re-encodes the legacy recipes but prefers the raw legacy tag when it is non-empty.
			// Keying the backup by address plus fingerprint makes identical backups overwrite each
			// other while differing ones are kept side by side.
			ListTag backup = new ListTag(); for (EncodedRecipe recipe : terminal.legacyRecipes()) backup.add(recipe.save(level.registryAccess()));
			if (!terminal.legacyRecipeData().isEmpty()) backup = terminal.legacyRecipeData().copy();
			compound(LibraryWorldData.get(level).root, "MigrationBackups").put(address(level, terminal.getBlockPos()) + "/" + fingerprint(backup), backup);
			// Uses the non-restoring import, so recipes deleted from the library are not revived.
			for (EncodedRecipe recipe : terminal.legacyRecipes()) importRecipe(level, id, recipe);
			terminal.markLibraryMigrated(id); metadata(level, id).putBoolean("Initialized", true);
		}
		for (EncodedRecipe recipe : target) stamp(level, id, recipe);
		return target;
	}

	/**
	 * Migrates every terminal and manager first, so their recipes and anchors exist before ids are
	 * collected. Devices whose address was already covered by an earlier device's node set are
	 * skipped. Insertion order sets which library wins in all and active.
	 */
	private static LinkedHashSet<String> libraries(Level level, BlockPos pos) {
		LinkedHashSet<String> ids = new LinkedHashSet<>(); var data = LibraryWorldData.get(level);
		List<BlockEntity> devices = CraftingNetwork.devices(level, pos);
		for (BlockEntity be : devices) if (be instanceof PatternTerminalBlockEntity pt) local(pt);
		for (BlockEntity be : devices) if (be instanceof ProcessingManagerBlockEntity manager) migrateManager(manager);
		bind(level, pos); var anchors = compound(data.root, "Anchors"); Set<String> visited = new HashSet<>();
		for (BlockEntity be : devices) {
			if (visited.contains(address(be.getLevel(), be.getBlockPos()))) continue;
			for (BlockPos node : localNodes(be.getLevel(), be.getBlockPos())) {
				String key = address(be.getLevel(), node);
				if (!visited.add(key)) continue;
				String id = anchors.getStringOr(key, ""); if (!id.isEmpty()) ids.add(id);
			}
		}
		// Also include the libraries anchored around the queried position itself.
		for (BlockPos node : localNodes(level, pos)) {
			String id = anchors.getStringOr(address(level, node), ""); if (!id.isEmpty()) ids.add(id);
		}
		// Renames clashing recipes before any caller merges these libraries by id.
		reconcile(level, ids); return ids;
	}

	/**
	 * Hashes the tag's text form with SHA-256 and writes 64 lowercase hex digits, high nibble
	 * first. Byte 0xA3 becomes "a3", because (value >>> 4) & 15 is 10 and value & 15 is 3.
	 */
	private static String fingerprint(Object saved) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(saved.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder key = new StringBuilder();
			for (byte value : digest) { key.append(Character.forDigit((value >>> 4) & 15, 16)); key.append(Character.forDigit(value & 15, 16)); }
			return key.toString();
		} catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
	}

	/**
	 * With fewer than two libraries no clash is possible. The first recipe seen for an id wins,
	 * and later ones with an identical saved form are left alone.
	 */
	private static void reconcile(Level level, Set<String> libraries) {
		if (libraries.size() < 2) return; Map<UUID, EncodedRecipe> seen = new HashMap<>();
		for (String library : libraries) {
			List<EncodedRecipe> recipes = list(level, library); CompoundTag meta = metadata(level, library);
			for (int i = 0; i < recipes.size(); i++) {
				EncodedRecipe recipe = recipes.get(i), previous = seen.putIfAbsent(recipe.getId(), recipe);
				if (previous == null) continue;
				CompoundTag saved = recipe.save(level.registryAccess());
				if (previous.save(level.registryAccess()).equals(saved)) continue;
				// The differing copy gets a fresh id. Its original form is kept in
				// "CollisionBackups", and "SnapshotAliases" maps its fingerprint to the new id so
				// that importRecipe later reuses it.
				String old = recipe.getId().toString(), key = fingerprint(saved); UUID replacement = UUID.randomUUID();
				compound(meta, "CollisionBackups").put(key, saved.copy()); compound(meta, "SnapshotAliases").putString(key, replacement.toString());
				saved.store("Id", UUIDUtil.CODEC, replacement); EncodedRecipe copy = EncodedRecipe.load(saved, level.registryAccess());
				recipes.set(i, copy); seen.put(replacement, copy);
				// Copies the old id's order, priority and pause state onto the new id so the
				// renamed recipe keeps its place.
				for (String field : List.of("Order", "Priority", "Paused")) {
					CompoundTag values = compound(meta, field);
					if (values.contains(old)) values.put(replacement.toString(), values.get(old).copy());
				}
				stamp(level, library, copy);
			}
		}
	}

	/** Stable, order-preserving deduplication across every participating library. */
	public static List<EncodedRecipe> all(Level level, BlockPos pos) {
		Map<UUID, EncodedRecipe> result = new LinkedHashMap<>();
		for (String id : libraries(level, pos)) for (EncodedRecipe recipe : list(level, id)) { stamp(level, id, recipe); result.putIfAbsent(recipe.getId(), recipe); }
		return new ArrayList<>(result.values());
	}

	/** All capacity advertised by providers in the complete network, counting each cluster once. */
	public static int capacity(Level level, BlockPos pos) {
		Set<NetworkAddress> counted = new HashSet<>(); int total = 0;
		for (BlockEntity be : CraftingNetwork.devices(level, pos)) if (be instanceof RecipeProviderBlockEntity provider && !counted.contains(NetworkAddress.of(be))) {
			var cluster = provider.calculateCluster(); total += cluster.totalCapacity;
			for (BlockPos member : cluster.memberPositions) counted.add(NetworkAddress.of(be.getLevel(), member));
		}
		return total;
	}

	/** Unpaused recipes ordered by priority, then insertion order, limited to the network capacity. */
	public static List<EncodedRecipe> active(Level level, BlockPos pos) {
		LinkedHashSet<String> ids = libraries(level, pos);
		Map<UUID, EncodedRecipe> recipes = new LinkedHashMap<>(); Map<UUID, Long> order = new HashMap<>(), priority = new HashMap<>();
		Set<UUID> paused = new HashSet<>();
		for (String id : ids) for (EncodedRecipe recipe : list(level, id)) {
			stamp(level, id, recipe); UUID key = recipe.getId(); String global = key.toString(); CompoundTag meta = metadata(level, id);
			recipes.putIfAbsent(key, recipe); order.putIfAbsent(key, compound(meta, "Order").getLongOr(global, 0L));
			priority.putIfAbsent(key, compound(meta, "Priority").getLongOr(global, 0L));
			if (compound(meta, "Paused").getBooleanOr(global, false)) paused.add(key);
		}
		ArrayList<EncodedRecipe> result = new ArrayList<>(recipes.values()); result.removeIf(recipe -> paused.contains(recipe.getId()));
		result.sort(Comparator.comparingLong((EncodedRecipe recipe) -> priority.get(recipe.getId())).thenComparingLong(recipe -> order.get(recipe.getId())).thenComparing(recipe -> recipe.getId().toString()));
		return new ArrayList<>(result.subList(0, Math.min(result.size(), capacity(level, pos))));
	}

	/** Whether a pattern is among the currently active recipes. */
	public static boolean containsActive(Level level, BlockPos pos, UUID id) {
		return active(level, pos).stream().anyMatch(recipe -> recipe.getId().equals(id));
	}

	/** Toggles pause and, while resuming, brings the recipe to the current front of every owning library. */
	public static void toggle(Level level, BlockPos pos, UUID recipe) {
		boolean wasActive = containsActive(level, pos, recipe); var data = LibraryWorldData.get(level);
		for (String id : libraries(level, pos)) {
			if (list(level, id).stream().anyMatch(saved -> saved.getId().equals(recipe))) {
				CompoundTag meta = metadata(level, id); compound(meta, "Paused").putBoolean(recipe.toString(), wasActive);
				if (!wasActive) { long priority = data.root.getLongOr("Preference", 0L) - 1L; data.root.putLong("Preference", priority); compound(meta, "Priority").putLong(recipe.toString(), priority); }
			}
		}
		data.setDirty();
	}

	private static void importRecipe(Level level, String id, EncodedRecipe recipe) { importRecipe(level, id, recipe, false); }

	/**
	 * Content that was renamed earlier is redirected to its alias id and is skipped if that id is
	 * already present.
	 */
	private static void importRecipe(Level level, String id, EncodedRecipe recipe, boolean restoreDeleted) {
		List<EncodedRecipe> recipes = list(level, id); CompoundTag meta = metadata(level, id); String key = recipe.getId().toString();
		CompoundTag incoming = recipe.save(level.registryAccess()); String snapshot = fingerprint(incoming);
		String alias = compound(meta, "SnapshotAliases").getStringOr(snapshot, "");
		if (!alias.isEmpty()) {
			if (recipes.stream().anyMatch(saved -> saved.getId().toString().equals(alias))) return;
			incoming.store("Id", UUIDUtil.CODEC, UUID.fromString(alias)); importRecipe(level, id, EncodedRecipe.load(incoming, level.registryAccess()), restoreDeleted);
			return;
		}
		// A recipe marked deleted is skipped unless restoreDeleted is set, and then its mark is
		// cleared.
		if (compound(meta, "Deleted").getBooleanOr(key, false)) { if (!restoreDeleted) return; compound(meta, "Deleted").remove(key); }
		EncodedRecipe existing = recipes.stream().filter(saved -> saved.getId().equals(recipe.getId())).findFirst().orElse(null);
		// The same id with the same content is a no-op. Differing content keeps the existing
		// recipe and adds a copy under a new id, recording the alias so re-importing that content
		// does not add it again.
		if (existing != null) {
			if (existing.save(level.registryAccess()).equals(incoming)) return;
			UUID replacement = UUID.randomUUID(); compound(meta, "SnapshotAliases").putString(snapshot, replacement.toString());
			incoming.store("Id", UUIDUtil.CODEC, replacement); recipes.add(EncodedRecipe.load(incoming, level.registryAccess()));
		} else recipes.add(recipe);
		for (EncodedRecipe added : recipes) stamp(level, id, added);
	}

	/** Adds or updates a pattern in the network library. */
	public static boolean put(Level level, BlockPos pos, EncodedRecipe recipe) {
		for (String id : libraries(level, pos)) { List<EncodedRecipe> recipes = list(level, id); for (int i=0;i<recipes.size();i++) if (recipes.get(i).getId().equals(recipe.getId())) { recipes.set(i, recipe); LibraryWorldData.get(level).setDirty(); return true; } }
		String id = bind(level, pos); list(level, id).add(recipe); stamp(level, id, recipe); return true;
	}

	/** Removes a pattern from the network library. */
	public static void remove(Level level, BlockPos pos, UUID recipe) {
		for (String id : libraries(level, pos)) {
			for (EncodedRecipe saved : list(level, id)) if (saved.getId().equals(recipe)) compound(metadata(level, id), "DeletedRecipes").put(recipe.toString(), saved.save(level.registryAccess()));
			list(level, id).removeIf(saved -> saved.getId().equals(recipe));
			compound(metadata(level, id), "Deleted").putBoolean(recipe.toString(), true);
		}
		LibraryWorldData.get(level).setDirty();
	}

	/** Serializes every recipe of the network into a portable document. */
	public static CompoundTag exportCopy(Level level, BlockPos pos) {
		CompoundTag result = new CompoundTag(); ListTag recipes = new ListTag();
		for (EncodedRecipe recipe : all(level, pos)) recipes.add(recipe.save(level.registryAccess()));
		result.putInt("FabricateLibraryFormat", 1); result.put("FabricateLibraryRecipes", recipes); return result;
	}

	/** Merges a portable document into this library, restoring recipes that were deleted. */
	public static int importCopy(Level level, BlockPos pos, CompoundTag copy) { return importCopy(level, pos, copy, true); }
	/** Merges a portable document into this library without restoring deleted recipes. */
	public static int importLegacyCopy(Level level, BlockPos pos, CompoundTag copy) { return importCopy(level, pos, copy, false); }

	/**
	 * Returns 0 for any other format. Each distinct document is backed up once. The result is the
	 * bound library's growth: 5 incoming recipes with 3 identical to existing ones return 2.
	 */
	private static int importCopy(Level level, BlockPos pos, CompoundTag copy, boolean restoreDeleted) {
		if (copy.getIntOr("FabricateLibraryFormat", 0) != 1) return 0; var data = LibraryWorldData.get(level); ListTag backups = data.root.getListOrEmpty("PortableBackups");
		if (!backups.contains(copy)) { backups.add(copy.copy()); data.root.put("PortableBackups", backups); }
		String id = bind(level, pos); ListTag recipes = copy.getListOrEmpty("FabricateLibraryRecipes"); int before = list(level, id).size();
		for (int i=0;i<recipes.size();i++) importRecipe(level, id, EncodedRecipe.load(recipes.getCompoundOrEmpty(i), level.registryAccess()), restoreDeleted);
		LibraryWorldData.get(level).setDirty(); return list(level, id).size() - before;
	}

	/** Imports the manager's recipes that have outputs into its library once, keeping the manager's own list. */
	public static void migrateManager(ProcessingManagerBlockEntity manager) {
		Level level = manager.getLevel(); if (level == null || level.isClientSide()) return; String library = bind(level, manager.getBlockPos());
		var data = LibraryWorldData.get(level); var imported = compound(compound(data.root, "LegacyManagers"), address(level, manager.getBlockPos()));
		for (ProcessingRecipe old : manager.getRecipes()) {
			if (old.getOutputs().isEmpty() || imported.contains(old.getId().toString())) continue;
			EncodedRecipe recipe = EncodedRecipe.machine(old.getId(), old.getName(), old.getInputNodeName(), old.getOutputNodeName(), old.getInputs(), old.getOutputs());
			imported.put(old.getId().toString(), recipe.save(level.registryAccess())); importRecipe(level, library, recipe);
		}
		data.setDirty();
	}

	/** Recipes of the libraries anchored around this position only. */
	public static List<EncodedRecipe> owned(Level level, BlockPos pos) {
		var data = LibraryWorldData.get(level); bind(level, pos); var anchors = compound(data.root, "Anchors"); Set<String> ids = new LinkedHashSet<>();
		for (BlockPos node : localNodes(level, pos)) { String id = anchors.getStringOr(address(level, node), ""); if (!id.isEmpty()) ids.add(id); }
		List<EncodedRecipe> result = new ArrayList<>(); for (String id : ids) result.addAll(list(level, id)); data.setDirty(); return result;
	}
}
