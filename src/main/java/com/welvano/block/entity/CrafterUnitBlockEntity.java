/*
 * Holds the results of one crafting step for a short countdown, then hands them on. startCrafting
 * records the owning network address and the task and step IDs, sets a 10-tick timer, and copies
 * in the output plus any non-empty remainders. serverTick counts down, then offers the products to
 * the owner's task manager; if that fails, it pushes them into network storage. The IDs are
 * cleared once nothing is left. drain cancels the owner's task and returns whatever is still held.
 * All state is stored in one compound tag under VersionNbt.FLAT.
 */
package com.welvano.block.entity;

import com.welvano.engine.BlockRecovery;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingTaskManager;
import com.welvano.engine.InventoryPersistence;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.NetworkAddress;
import com.welvano.engine.VersionNbt;
import com.welvano.registry.ModBlockEntities;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class CrafterUnitBlockEntity extends BlockEntity {

    /**
     * When null, serverTick skips the task manager and delivers straight to storage.
     */
    private NetworkAddress owner;
    private UUID taskId;
    private UUID stepId;
    private int ticks;
    /**
     * The step output comes first, then remainders; after a partial push, only what storage
     * refused stays here.
     */
    private final List<ItemStack> products = new ArrayList<>();
    private final NetworkInventory cache = new ManagedNetworkInventory();

    public CrafterUnitBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRAFTER_UNIT.get(), pos, state);
    }

    /**
     * Objects.equals treats two nulls as equal, so a unit with no job owns (null, null).
     */
    public boolean owns(UUID task, UUID step) {
        return Objects.equals(taskId, task) && Objects.equals(stepId, step);
    }

    /**
     * A unit can have a null taskId but still hold products, for example after loading a tag with
     * Output and no TaskId, and still counts as busy.
     */
    public boolean isIdle() {
        return taskId == null && products.isEmpty();
    }

    public int getProgressTicks() {
        return ticks;
    }

    public void startCrafting(BlockPos owner, UUID task, UUID step, ItemStack output, List<ItemStack> remainders) {
        startCrafting(NetworkAddress.of(level, owner), task, step, output, remainders);
    }

    /**
     * Any products still held are discarded by the clear below, so starting a unit that is not
     * idle loses them.
     */
    public void startCrafting(NetworkAddress owner, UUID task, UUID step, ItemStack output, List<ItemStack> remainders) {
        this.owner = owner;
        taskId = task;
        stepId = step;
        // Calls 1 to 10 of serverTick count down and return; the 11th call attempts delivery.
        ticks = 10;
        products.clear();
        products.add(output.copy());
        for (ItemStack stack : remainders) {
            if (!stack.isEmpty()) products.add(stack.copy());
        }
        setChanged();
    }

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        if (isIdle()) return;
        if (ticks > 0) {
            ticks--;
            setChanged();
            return;
        }
        // While owner.loaded returns false, the unit waits with ticks at 0 and retries on every
        // tick.
        if (owner != null && !owner.loaded(level)) return;

        CraftingTaskManager manager = owner == null ? null : CraftingNetwork.manager(level, owner);
        if (manager != null && manager.complete(taskId, stepId, products)) {
            products.clear();
        } else {
            IInventoryAccess access = CraftingNetwork.storage(level, pos, cache);
            // Each slot is replaced by what pushStack returns, so a partly accepted stack keeps
            // its remainder and a fully accepted one becomes empty and is removed below.
            for (int i = 0; i < products.size(); i++) products.set(i, access.pushStack(products.get(i).copy()));
            products.removeIf(ItemStack::isEmpty);
        }
        // The IDs are cleared only after everything is delivered; leftovers keep the unit busy and
        // delivery is retried next tick.
        if (products.isEmpty()) {
            owner = null;
            taskId = null;
            stepId = null;
        }
        setChanged();
    }

    /**
     * Cancels the whole task whenever an owner and a manager exist; owner and IDs are not reset
     * here.
     */
    public List<ItemStack> drain() {
        if (level != null && owner != null) {
            CraftingTaskManager manager = CraftingNetwork.manager(level, owner);
            if (manager != null) manager.cancelTask(taskId);
        }
        List<ItemStack> drained = new ArrayList<>(products);
        products.clear();
        setChanged();
        return drained;
    }

    protected void saveFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        if (owner != null) owner.save(tag, "Owner");
        if (taskId != null) {
            tag.store("TaskId", UUIDUtil.CODEC, taskId);
            tag.store("StepId", UUIDUtil.CODEC, stepId);
        }
        tag.putInt("CraftingTicks", ticks);
        tag.put("Products", InventoryPersistence.save(products, registries));
    }

    protected void loadFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        owner = NetworkAddress.load(tag, "Owner");
        taskId = tag.read("TaskId", UUIDUtil.CODEC).isPresent()
                ? tag.read("TaskId", UUIDUtil.CODEC).orElseThrow() : null;
        stepId = tag.read("StepId", UUIDUtil.CODEC).isPresent()
                ? tag.read("StepId", UUIDUtil.CODEC).orElseThrow() : null;
        // A missing CraftingTicks loads as 0, so delivery is attempted on the first tick.
        ticks = tag.getIntOr("CraftingTicks", 0);
        InventoryPersistence.load(tag.getListOrEmpty("Products"), products, registries);
        // A single Output stack, if present, is appended after the Products list.
        if (tag.contains("Output")) products.add(VersionNbt.stack(registries, tag.getCompoundOrEmpty("Output")));
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState next) {
        if (level != null) BlockRecovery.drop(level, worldPosition);
        super.preRemoveSideEffects(position, next);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        CompoundTag data = new CompoundTag();
        // RegistryAccess.EMPTY serves as the registry lookup while the entity has no level.
        saveFabricateData(data, level == null ? RegistryAccess.EMPTY : level.registryAccess());
        output.store(VersionNbt.FLAT, data);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing FLAT entry loads from an empty tag, so taskId, stepId and ticks become null,
        // null and 0.
        loadFabricateData(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new), input.lookup());
    }
}
