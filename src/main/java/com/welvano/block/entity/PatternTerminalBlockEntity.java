/*
 * Runs crafting tasks over a cable-connected network and gives access to a shared recipe library.
 * serverTick counts scanTimer down and, when it reaches zero, rescans the network into caches of
 * crafter units, uniquely named input and output nodes, and summed recipe-provider capacity. It
 * then hands those caches and a network storage view to the CraftingTaskManager. On the server,
 * recipe reads and writes go through RecipeLibraries, keyed by level and position. The client
 * reads the recipes list filled from synced NBT. Any change the client must see calls setChanged
 * and then syncToClient, and the update tag reuses saveFabricateData minus the crafting tasks.
 */
package com.welvano.block.entity;

import com.welvano.engine.BlockRecovery;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.NetworkAddress;
import com.welvano.engine.RecipeLibraries;
import com.welvano.engine.VersionNbt;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.registry.ModBlockEntities;
import com.tom.storagemod.block.IInventoryCable;
import com.tom.storagemod.inventory.NetworkInventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PatternTerminalBlockEntity extends BlockEntity implements MenuProvider, IInventoryCable {
    /**
     * One inventory object reused for every tick's CraftingNetwork.storage call instead of a new
     * one each tick.
     */
    private final NetworkInventory itemCache = new ManagedNetworkInventory();
    /**
     * Given setChanged so the task manager can mark this block entity dirty whenever its tasks
     * change.
     */
    private final CraftingTaskManager taskManager = new CraftingTaskManager(this::setChanged);
    /**
     * Filled only by loadFabricateData from the "Recipes" tag; on the client it is the recipe
     * list, while the server reads recipes from RecipeLibraries instead.
     */
    private final List<EncodedRecipe> recipes = new ArrayList<>();
    private final List<CrafterUnitBlockEntity> cachedCrafters = new ArrayList<>();
    /**
     * TreeMap keeps node names sorted, so key lists from two scans compare equal whenever they
     * hold the same names, and saved name lists come out in a stable order.
     */
    private final Map<String, MachineInputNodeBlockEntity> cachedInputNodes = new TreeMap<>();
    private final Map<String, MachineOutputNodeBlockEntity> cachedOutputNodes = new TreeMap<>();
    /**
     * Names from the last scan or from loaded NBT, kept so that getAvailableInputNodeNames still
     * has names when the live node map is empty, as on the client.
     */
    private final List<String> cachedInputNodeNames = new ArrayList<>();
    private final List<String> cachedOutputNodeNames = new ArrayList<>();

    private int totalNetworkCapacity = 0;
    /**
     * Starts at 0, so the first serverTick goes to -1 and scans at once.
     */
    private int scanTimer = 0;
    private boolean libraryMigrated;

    public PatternTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PATTERN_TERMINAL.get(), pos, state);
    }

    public CraftingTaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Empty until markLibraryMigrated sets it or loadFabricateData reads "RecipeLibraryId".
     */
    private String recipeLibraryId = "";

    /**
     * Raw copy of the last loaded "Recipes" list, kept apart from the parsed recipes list.
     */
    private ListTag legacyRecipeData = new ListTag();

    public boolean libraryMigrated() {
        return libraryMigrated;
    }

    public String recipeLibraryId() {
        return recipeLibraryId;
    }

    /**
     * Sets the flag and library id together and marks the entity dirty so both are written on the
     * next save.
     */
    public void markLibraryMigrated(String id) {
        libraryMigrated = true;
        recipeLibraryId = id;
        setChanged();
    }

    public List<EncodedRecipe> legacyRecipes() {
        return recipes;
    }

    public net.minecraft.nbt.ListTag legacyRecipeData() {
        return legacyRecipeData;
    }

    /**
     * With no level or on the client this is the synced recipes list; on the server it is this
     * terminal's own entries from RecipeLibraries.local.
     */
    public List<EncodedRecipe> getLocalRecipes() {
        return level == null || level.isClientSide()
                ? recipes
                : RecipeLibraries.local(this);
    }

    /**
     * Server only and only when data has "FabricateRecipes": wraps that list as library format 1
     * under "FabricateLibraryRecipes" and imports it for this position, then marks dirty and
     * syncs.
     */
    public void restorePatterns(CompoundTag data) {
        if (level == null || level.isClientSide() || !data.contains("FabricateRecipes")) {
            return;
        }
        ListTag saved = data.getListOrEmpty("FabricateRecipes");
        CompoundTag copy = new CompoundTag();
        copy.putInt("FabricateLibraryFormat", 1);
        // Imports a copy of the list, so the new library tag does not share nodes with the
        // caller's data.
        copy.put("FabricateLibraryRecipes", saved.copy());
        RecipeLibraries.importLegacyCopy(level, worldPosition, copy);
        setChanged();
        syncToClient();
    }


    /**
     * Unlike getLocalRecipes, the server side asks RecipeLibraries.all for this level and
     * position, which may reach beyond this terminal's local entries.
     */
    public List<EncodedRecipe> getRecipes() {
        return level == null || level.isClientSide()
                ? recipes
                : RecipeLibraries.all(level, worldPosition);
    }

    public int getTotalNetworkCapacity() {
        return totalNetworkCapacity;
    }

    /**
     * Returns a fresh list of live node names when the last scan found any; otherwise it returns
     * the stored name list itself, not a copy.
     */
    public List<String> getAvailableInputNodeNames() {
        if (!cachedInputNodes.isEmpty()) return new ArrayList<>(cachedInputNodes.keySet());
        return cachedInputNodeNames;
    }

    public List<String> getAvailableOutputNodeNames() {
        if (!cachedOutputNodes.isEmpty()) return new ArrayList<>(cachedOutputNodes.keySet());
        return cachedOutputNodeNames;
    }

    /**
     * A recipe with the same id is skipped, so saving an edited recipe is not blocked by its own
     * older version; only another id with the same pattern counts.
     */
    public boolean hasDuplicate(EncodedRecipe recipe) {
        return getRecipes().stream()
                .anyMatch(r -> !r.getId().equals(recipe.getId())
                        && r.samePattern(recipe));
    }

    /**
     * The duplicate check runs before the side check, then the client always gets false; on the
     * server the result is whatever RecipeLibraries.put reports.
     */
    public boolean addOrUpdateRecipe(EncodedRecipe recipe) {
        if (hasDuplicate(recipe)) return false;
        if (level == null || level.isClientSide()) return false;
        boolean added = RecipeLibraries.put(level, worldPosition, recipe);
        setChanged();
        syncToClient();
        return added;
    }

    /**
     * Only the server touches the library, but setChanged runs on either side; syncToClient does
     * nothing on the client.
     */
    public void removeRecipe(UUID id) {
        if (level != null && !level.isClientSide()) {
            RecipeLibraries.remove(level, worldPosition, id);
        }
        setChanged();
        syncToClient();
    }

    /**
     * Sends no packet by itself; sendBlockUpdated makes the server send the getUpdatePacket data,
     * built from getUpdateTag, to clients watching this block.
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        getLocalRecipes();

        // After a scan the timer is 20, so the next scan comes 20 calls later.
        scanTimer--;
        if (scanTimer <= 0) {
            scanTimer = 20;
            scanNetwork(level, pos);
        }

        // The caches passed here come from the last scan and can be up to 19 calls old.
        taskManager.tick(
                level,
                pos,
                CraftingNetwork.storage(level, pos, itemCache),
                cachedCrafters,
                cachedInputNodes,
                cachedOutputNodes);
    }

    /**
     * Rebuilds every cache from the network's device list, then syncs only when capacity or a
     * node-name list changed.
     */
    public void scanNetwork(Level level, BlockPos pos) {
        // Sorted key snapshots taken before the maps are cleared, used for change detection at the
        // end.
        List<String> oldIn = new ArrayList<>(cachedInputNodes.keySet());
        List<String> oldOut = new ArrayList<>(cachedOutputNodes.keySet());

        cachedCrafters.clear();
        cachedInputNodes.clear();
        cachedOutputNodes.clear();

        Set<String> duplicateInputs = new HashSet<>();
        Set<String> duplicateOutputs = new HashSet<>();
        // Addresses of every member of recipe-provider clusters already counted, so each cluster
        // adds its capacity once.
        Set<NetworkAddress> processedClusterBlocks = new HashSet<>();
        int computedCapacity = 0;

        for (BlockEntity be : CraftingNetwork.devices(level, pos)) {
            NetworkAddress address = NetworkAddress.of(be);

            if (be instanceof CrafterUnitBlockEntity crafter) {
                cachedCrafters.add(crafter);
            } else if (be instanceof MachineInputNodeBlockEntity in) {
                // putIfAbsent returns the earlier node when the name is taken; the earlier node
                // stays in the map until the duplicates are removed after the loop.
                if (cachedInputNodes.putIfAbsent(in.getCustomName(), in) != null) {
                    duplicateInputs.add(in.getCustomName());
                }
            } else if (be instanceof MachineOutputNodeBlockEntity out) {
                if (cachedOutputNodes.putIfAbsent(out.getCustomName(), out) != null) {
                    duplicateOutputs.add(out.getCustomName());
                }
            } else if (be instanceof RecipeProviderBlockEntity provider) {
                if (!processedClusterBlocks.contains(address)) {
                    RecipeProviderBlockEntity.ClusterInfo info = provider.calculateCluster();
                    for (BlockPos member : info.memberPositions) {
                        // Member positions are turned into addresses in the provider's own level,
                        // so later members of this cluster hit the contains check and are skipped.
                        processedClusterBlocks.add(NetworkAddress.of(be.getLevel(), member));
                    }
                    // Example: three linked providers with a cluster total of 64 add 64 once, not
                    // 192.
                    computedCapacity += info.totalCapacity;
                }
            }
        }

        // Removal happens after the loop so that every holder of a shared name is dropped,
        // including the first. With two input nodes named "A", neither is usable.
        duplicateInputs.forEach(cachedInputNodes::remove);
        duplicateOutputs.forEach(cachedOutputNodes::remove);

        cachedInputNodeNames.clear();
        cachedInputNodeNames.addAll(cachedInputNodes.keySet());
        cachedOutputNodeNames.clear();
        cachedOutputNodeNames.addAll(cachedOutputNodes.keySet());

        // totalNetworkCapacity is assigned only here, so it stays unchanged and causes no sync
        // when the scan result matches.
        if (totalNetworkCapacity != computedCapacity
                || !oldIn.equals(new ArrayList<>(cachedInputNodes.keySet()))
                || !oldOut.equals(new ArrayList<>(cachedOutputNodes.keySet()))) {
            totalNetworkCapacity = computedCapacity;
            setChanged();
            syncToClient();
        }
    }

    /**
     * Server-only way to rescan at once instead of waiting for scanTimer.
     */
    public void recalculateCapacity() {
        if (level != null && !level.isClientSide()) {
            scanNetwork(level, worldPosition);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fabricate_tss_addon.pattern_terminal");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new PatternTerminalMenu(id, playerInv, this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveFabricateData(tag, registries);
        tag.remove("CraftingTasks");
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener>
            getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Recipes come from getLocalRecipes, so the server writes its library entries and the client
     * writes its synced list. Node names come from the live maps, not from the stored name lists.
     */
    protected void saveFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("CraftingTasks", taskManager.save(registries));
        tag.putInt("TotalCapacity", totalNetworkCapacity);

        ListTag recipeList = new ListTag();
        List<EncodedRecipe> savedRecipes = getLocalRecipes();

        tag.putBoolean("LibraryMigrated", libraryMigrated);
        tag.putString("RecipeLibraryId", recipeLibraryId);

        for (EncodedRecipe recipe : savedRecipes) {
            recipeList.add(recipe.save(registries));
        }
        tag.put("Recipes", recipeList);

        ListTag inList = new ListTag();
        for (String s : cachedInputNodes.keySet()) inList.add(StringTag.valueOf(s));
        tag.put("InputNodeNames", inList);

        ListTag outList = new ListTag();
        for (String s : cachedOutputNodes.keySet()) outList.add(StringTag.valueOf(s));
        tag.put("OutputNodeNames", outList);
    }

    /**
     * Task state is loaded only when the level is unknown or on the server, so a client update
     * never replaces tasks. Other fields fall back to 0, false, "" or empty lists when their keys
     * are missing.
     */
    protected void loadFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        if (level == null || !level.isClientSide()) {
            taskManager.load(tag.getCompoundOrEmpty("CraftingTasks"), registries);
        }
        totalNetworkCapacity = tag.getIntOr("TotalCapacity", 0);
        libraryMigrated = tag.getBooleanOr("LibraryMigrated", false);
        recipeLibraryId = tag.getStringOr("RecipeLibraryId", "");
        recipes.clear();
        ListTag recipeList = tag.getListOrEmpty("Recipes");
        // Keeps the raw list as loaded, separate from the parsed EncodedRecipe objects below.
        legacyRecipeData = recipeList.copy();
        for (int i = 0; i < recipeList.size(); i++) {
            recipes.add(EncodedRecipe.load(recipeList.getCompoundOrEmpty(i), registries));
        }

        cachedInputNodeNames.clear();
        ListTag inList = tag.getListOrEmpty("InputNodeNames");
        for (int i = 0; i < inList.size(); i++) cachedInputNodeNames.add(inList.getStringOr(i, ""));

        cachedOutputNodeNames.clear();
        ListTag outList = tag.getListOrEmpty("OutputNodeNames");
        for (int i = 0; i < outList.size(); i++) cachedOutputNodeNames.add(outList.getStringOr(i, ""));
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState next) {
        // Calls BlockRecovery.drop for this position before the base removal steps run.
        if (level != null) {
            BlockRecovery.drop(level, worldPosition);
        }
        super.preRemoveSideEffects(position, next);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        // With no level yet, saving uses RegistryAccess.EMPTY for the registry lookups that recipe
        // and task serialization need.
        saveFabricateData(
                tag, level == null ? RegistryAccess.EMPTY : level.registryAccess());
        // The whole tag is stored under VersionNbt.FLAT; loadAdditional reads the same key and
        // uses an empty tag when it is absent, which yields all defaults.
        output.store(VersionNbt.FLAT, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        loadFabricateData(
                input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new),
                input.lookup());
    }
}
