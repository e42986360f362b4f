/*
 * Holds machine processing recipes, mirrors them into the shared recipe library as EncodedRecipe
 * machine entries, and runs crafting tasks over the network. serverTick first calls
 * RecipeLibraries.migrateManager and then counts scanTimer down. When the timer reaches zero, it
 * rescans the network into caches of crafter units and uniquely named input and output nodes, then
 * passes those caches with a storage view to the CraftingTaskManager. The recipes list here is
 * read and saved directly on both sides, while the library only receives copies. Changes call
 * setChanged and then sendBlockUpdated on the server, and the update tag is the save data minus
 * crafting tasks.
 */
package com.welvano.block.entity;

import com.welvano.engine.BlockRecovery;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.RecipeLibraries;
import com.welvano.engine.VersionNbt;
import com.welvano.menu.ProcessingManagerMenu;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.ProcessingRecipe;
import com.welvano.registry.ModBlockEntities;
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

public class ProcessingManagerBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Reused for every tick's CraftingNetwork.storage call.
     */
    private final NetworkInventory itemCache = new ManagedNetworkInventory();
    private final CraftingTaskManager taskManager = new CraftingTaskManager(this::setChanged);
    /**
     * Read by getRecipes and saved under "Recipes" on both sides, not replaced by library reads.
     */
    private final List<ProcessingRecipe> recipes = new ArrayList<>();
    private final List<CrafterUnitBlockEntity> cachedCrafters = new ArrayList<>();
    /**
     * Sorted by name so the name lists built from its keys come out in a stable order.
     */
    private final Map<String, MachineInputNodeBlockEntity> cachedInputNodes =
            new TreeMap<>();
    private final Map<String, MachineOutputNodeBlockEntity> cachedOutputNodes =
            new TreeMap<>();
    /**
     * Names from the last scan or from loaded NBT; getAvailableInputNodeNames falls back to them
     * when the live map is empty.
     */
    private final List<String> cachedInputNodeNames = new ArrayList<>();
    private final List<String> cachedOutputNodeNames = new ArrayList<>();

    /**
     * Starts at 0, so the first serverTick scans at once.
     */
    private int scanTimer = 0;

    public ProcessingManagerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROCESSING_MANAGER.get(), pos, state);
    }

    public CraftingTaskManager getTaskManager() {
        return taskManager;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ProcessingRecipe> getRecipes() {
        return recipes;
    }

    /**
     * Replaces any recipe with the same id by removing it and appending the new one, so an edited
     * recipe moves to the end of the list. existing is true only when an older entry was removed.
     */
    public void addOrUpdateRecipe(ProcessingRecipe recipe) {
        boolean existing = recipes.removeIf(r -> r.getId().equals(recipe.getId()));
        recipes.add(recipe);
        // The local list is always updated, but the library copy is written only on the server and
        // only when the recipe has outputs; an edit that leaves none removes the copy.
        if (level != null && !level.isClientSide() && !recipe.getOutputs().isEmpty()) {
            RecipeLibraries.put(
                    level,
                    worldPosition,
                    EncodedRecipe.machine(
                            recipe.getId(),
                            recipe.getName(),
                            recipe.getInputNodeName(),
                            recipe.getOutputNodeName(),
                            recipe.getInputs(),
                            recipe.getOutputs()));
        } else if (existing && level != null && !level.isClientSide()) RecipeLibraries.remove(level, worldPosition, recipe.getId());
        setChanged();
        // The client changes only its local list; the server sends the update so clients get the
        // new recipes.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(
                    worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Drops the recipe from the library on the server, then from the local list on both sides.
     */
    public void removeRecipe(UUID id) {
        if (level != null && !level.isClientSide()) {
            RecipeLibraries.remove(level, worldPosition, id);
        }
        recipes.removeIf(r -> r.getId().equals(id));
        setChanged();

        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(
                    worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * A fresh list of live names when the last scan found nodes, otherwise the stored name list
     * itself.
     */
    public List<String> getAvailableInputNodeNames() {
        if (!cachedInputNodes.isEmpty()) return new ArrayList<>(cachedInputNodes.keySet());
        return cachedInputNodeNames;
    }

    public List<String> getAvailableOutputNodeNames() {
        if (!cachedOutputNodes.isEmpty()) return new ArrayList<>(cachedOutputNodes.keySet());
        return cachedOutputNodeNames;
    }

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Runs before the scan and task tick on every call.
        RecipeLibraries.migrateManager(this);

        scanTimer--;
        if (scanTimer <= 0) {
            scanTimer = 20;
            scanConnectedNodes(level, pos);
        }

        taskManager.tick(
                level,
                pos,
                CraftingNetwork.storage(level, pos, itemCache),
                cachedCrafters,
                cachedInputNodes,
                cachedOutputNodes);
    }

    /**
     * Unlike the pattern terminal scan, this tracks no capacity and compares against the stored
     * name lists. The first scan after loading therefore also syncs when the saved names differ
     * from what the network holds now.
     */
    private void scanConnectedNodes(Level level, BlockPos pos) {
        // The names are remembered, so a renamed or swapped node triggers a sync from here too.
        List<String> oldIn = List.copyOf(cachedInputNodeNames), oldOut = List.copyOf(cachedOutputNodeNames);

        cachedCrafters.clear();
        cachedInputNodes.clear();
        cachedOutputNodes.clear();

        Set<String> duplicateInputs = new HashSet<>();
        Set<String> duplicateOutputs = new HashSet<>();

        for (BlockEntity be : CraftingNetwork.devices(level, pos)) {
            if (be instanceof CrafterUnitBlockEntity crafter) cachedCrafters.add(crafter);
            else if (be instanceof MachineInputNodeBlockEntity in) {
                // Marks a name as shared whenever a second node brings it; all holders are removed
                // after the loop.
                if (cachedInputNodes.putIfAbsent(in.getCustomName(), in) != null)
                    duplicateInputs.add(in.getCustomName());
            } else if (be instanceof MachineOutputNodeBlockEntity out) {
                if (cachedOutputNodes.putIfAbsent(out.getCustomName(), out) != null)
                    duplicateOutputs.add(out.getCustomName());
            }
        }

        // Drops every node with a shared name, including the first one found.
        duplicateInputs.forEach(cachedInputNodes::remove);
        duplicateOutputs.forEach(cachedOutputNodes::remove);

        cachedInputNodeNames.clear();
        cachedInputNodeNames.addAll(cachedInputNodes.keySet());
        cachedOutputNodeNames.clear();
        cachedOutputNodeNames.addAll(cachedOutputNodes.keySet());

        // Uses the level and pos passed in by serverTick rather than the fields.
        if (!oldIn.equals(cachedInputNodeNames) || !oldOut.equals(cachedOutputNodeNames)) {
            setChanged();
            level.sendBlockUpdated(pos, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.fabricate_tss_addon.processing_manager");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new ProcessingManagerMenu(id, playerInv, this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save data minus "CraftingTasks", so clients never get task state.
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
     * Recipes come straight from the local list; node names come from the live maps.
     */
    protected void saveFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("CraftingTasks", taskManager.save(registries));

        ListTag list = new ListTag();
        for (ProcessingRecipe recipe : recipes) list.add(recipe.save(registries));
        tag.put("Recipes", list);

        ListTag inList = new ListTag();
        for (String s : cachedInputNodes.keySet()) inList.add(StringTag.valueOf(s));
        tag.put("InputNodeNames", inList);

        ListTag outList = new ListTag();
        for (String s : cachedOutputNodes.keySet()) outList.add(StringTag.valueOf(s));
        tag.put("OutputNodeNames", outList);
    }

    protected void loadFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        // Tasks load only when the level is unknown or on the server, so a client update leaves
        // tasks alone.
        if (level == null || !level.isClientSide()) {
            taskManager.load(tag.getCompoundOrEmpty("CraftingTasks"), registries);
        }

        // The list is rebuilt, so recipes missing from the tag are dropped locally.
        recipes.clear();
        ListTag list = tag.getListOrEmpty("Recipes");
        for (int i = 0; i < list.size(); i++)
            recipes.add(ProcessingRecipe.load(list.getCompoundOrEmpty(i), registries));

        cachedInputNodeNames.clear();
        ListTag inList = tag.getListOrEmpty("InputNodeNames");
        for (int i = 0; i < inList.size(); i++) cachedInputNodeNames.add(inList.getStringOr(i, ""));

        cachedOutputNodeNames.clear();
        ListTag outList = tag.getListOrEmpty("OutputNodeNames");
        for (int i = 0; i < outList.size(); i++) cachedOutputNodeNames.add(outList.getStringOr(i, ""));
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState next) {
        // Calls BlockRecovery.drop for this position before the base removal runs.
        if (level != null) {
            BlockRecovery.drop(level, worldPosition);
        }
        super.preRemoveSideEffects(position, next);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag tag = new CompoundTag();
        // Without a level, RegistryAccess.EMPTY is passed for serialization lookups.
        saveFabricateData(
                tag, level == null ? RegistryAccess.EMPTY : level.registryAccess());
        output.store(VersionNbt.FLAT, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Reads the tag stored under VersionNbt.FLAT, using an empty tag when it is absent, so
        // every field takes its default.
        loadFabricateData(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new), input.lookup());
    }
}
