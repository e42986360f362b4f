/*
 * Holds a queue of items and fluids for one crafting task step and pushes them, tick by tick, into
 * the machine block this node faces, keeping whatever the machine refuses for later ticks. A job
 * arrives through acceptJob with a task id and step id, and the coordinator address points at the
 * output node that must keep owning that same pair. Each serverTick first checks that ownership; a
 * lost claim either sends the leftovers back to network storage or, for a stochastic claim, is
 * held and flagged until resetLine or release. insertionProblem simulates the inserts to explain
 * why a job would fail, and all state is saved under one flat compound tag.
 */
package com.welvano.block.entity;

import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.NodeConnectorShape;
import com.welvano.engine.BlockRecovery;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.InventoryPersistence;
import com.welvano.engine.ManagedNetworkInventory;
import com.welvano.engine.NetworkAddress;
import com.welvano.engine.VersionNbt;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidBuffer;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.platform.PlatformItemAccess;
import com.welvano.registry.ModBlockEntities;
import com.tom.storagemod.inventory.NetworkInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class MachineInputNodeBlockEntity extends BlockEntity {
    /**
     * An empty or null name makes getCustomName return a label built from the block position.
     */
    private String customName = "";
    // Output node whose ownership of the active step keeps this input claimed; null when unclaimed.
    private NetworkAddress coordinator;
    /**
     * While true, serverTick sends queued items back to network storage instead of into the
     * machine; serverTick clears it once nothing is left queued.
     */
    private boolean refundPending;
    // When set, losing the coordinator's ownership does not release this input:
    // the claim is held and flagged via needsReset instead of refunding.
    private boolean stochasticClaim;
    // Set once the coordinator no longer owns the step of a stochastic claim;
    // cleared by resetLine(), release() or setStochasticClaim().
    private boolean needsReset;

    /** Sets whether this input holds its claim when the coordinator stops owning the step. */
    public void setStochasticClaim(boolean value) {
        this.stochasticClaim = value;
        // Switching the mode either way starts it unflagged.
        needsReset = false;
        setChanged();
    }

    /**
     * True when a stochastic claim is held although the coordinator no longer owns the step.
     */
    public boolean needsReset() {
        return needsReset;
    }

    /**
     * Clears the held claim if it needs a reset: drops ownership, the coordinator and
     * the stochastic flag, and schedules the leftovers for refund.
     */
    public void resetLine() {
        // A held claim whose coordinator still owns the step is left untouched.
        if (!needsReset) {
            return;
        }
        activeTaskId = null;
        activeStepId = null;
        coordinator = null;
        needsReset = false;
        stochasticClaim = false;
        // Queued items are not moved here; the next serverTick sees refundPending and returns
        // them.
        refundPending = true;
        setChanged();
    }

    /** Cached network view used when refunding leftovers. */
    private final NetworkInventory refundCache = new ManagedNetworkInventory();

    /** Same-dimension convenience. */
    public void setCoordinator(BlockPos pos) {
        // Takes the dimension from this entity's own level.
        setCoordinator(NetworkAddress.of(level, pos));
    }

    /** Set (non-null) or CLEAR (null) the coordinator, replacing any prior claim. */
    public void setCoordinator(NetworkAddress address) {
        // No ownership or task check is made, and the active task and step ids stay as they are.
        this.coordinator = address;
        setChanged();
    }

    /**
     * With activeStepId, this identifies the current job; owns compares both, and null means no
     * job.
     */
    private UUID activeTaskId = null;
    private UUID activeStepId = null;
    // Fluids still to be inserted for the active job.
    private final FluidBuffer pendingFluids = new FluidBuffer();

    public List<FluidAmount> getPendingFluids() { return pendingFluids.contents(); }

    /**
     * Only the owner gets the fluids; unlike cancelPending, the claim, ids and queued items stay
     * in place.
     */
    public List<FluidAmount> stopPendingFluids(UUID taskId, UUID stepId) {
        if (!owns(taskId, stepId)) return List.of();
        var out = pendingFluids.drain();
        setChanged();
        return out;
    }

    /**
     * Unlike stopPendingFluids, this has no ownership check.
     */
    public List<FluidAmount> drainFluids() {
        var out = pendingFluids.drain();
        setChanged();
        return out;
    }

    /**
     * Copies of stacks still to insert; each tick replaces an entry with the machine's remainder
     * and removes emptied ones.
     */
    private final List<ItemStack> pendingInsertions = new ArrayList<>();

    public MachineInputNodeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MACHINE_INPUT_NODE.get(), pos, state);
    }

    public String getCustomName() {
        // For example, a node at (10, 64, -3) with no name reads "Input Node (10, 64, -3)".
        if (customName == null || customName.isEmpty()) {
            return "Input Node (" + worldPosition.getX() + ", " + worldPosition.getY() + ", " + worldPosition.getZ() + ")";
        }
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
        setChanged();
    }

    public boolean owns(UUID taskId, UUID stepId) {
        // Objects.equals lets null match null, so with no active job owns(null, null) is true.
        return Objects.equals(activeTaskId, taskId) && Objects.equals(activeStepId, stepId);
    }

    public List<ItemStack> getPendingItems() {
        // Copies are handed out so callers cannot change the queue.
        return pendingInsertions.stream().map(ItemStack::copy).toList();
    }

    public int getPendingCount() {
        // Item counts are summed, and any fluid adds just one whatever its amount; stacks of 3 and
        // 5 plus some fluid give 9.
        return pendingInsertions.stream().mapToInt(ItemStack::getCount).sum() + (pendingFluids.isEmpty() ? 0 : 1);
    }

    public boolean canAccept(List<ItemStack> inputs) {
        return canAccept(inputs, List.of());
    }

    public boolean canAccept(List<ItemStack> inputs, List<FluidAmount> fluids) {
        // A node with an active task or anything still queued never accepts, even if the machine
        // has room.
        if (level == null || !isIdle()) return false;
        return insertionProblem(inputs, fluids).isEmpty();
    }

    public boolean isInsertionComplete() {
        // Unlike isIdle, this ignores the task id, so a finished job still holding its claim
        // counts as complete but not idle.
        return pendingInsertions.isEmpty() && pendingFluids.isEmpty();
    }

    public boolean isIdle() {
        return activeTaskId == null && pendingInsertions.isEmpty() && pendingFluids.isEmpty();
    }

    public void acceptJob(UUID taskId, UUID stepId, List<ItemStack> itemsToPush) {
        acceptJob(taskId, stepId, itemsToPush, List.of());
    }

    public void acceptJob(UUID taskId, UUID stepId, List<ItemStack> itemsToPush, List<FluidAmount> fluids) {
        // The check runs before any state changes, so a throw leaves the node as it was; queued
        // items are not checked and are replaced by the clear below.
        if (!pendingFluids.isEmpty()) throw new IllegalStateException("Input still owns fluid");
        pendingFluids.addAll(fluids);
        activeTaskId = taskId;
        activeStepId = stepId;
        pendingInsertions.clear();
        // Empty stacks are skipped and copies stored, so the caller's stacks are never changed.
        for (ItemStack s : itemsToPush) if (!s.isEmpty()) pendingInsertions.add(s.copy());
        setChanged();
    }

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        NodeConnectorShape.refresh(level, pos, state);
        if (coordinator != null) {
            // Wait until the coordinator's chunk is loaded before judging the claim.
            if (!coordinator.loaded(level)) return;
            // The claim lasts only while the coordinator still owns this task/step.
            if (!(coordinator.device(level) instanceof MachineOutputNodeBlockEntity out)
                    || !out.owns(activeTaskId, activeStepId)) {
                // Stochastic claims are held and flagged instead of released.
                if (stochasticClaim) {
                    needsReset = true;
                    setChanged();
                    return;
                }
                // The tick goes on, so the refund branch below runs in this same tick.
                coordinator = null; activeTaskId = null; activeStepId = null; refundPending = true; setChanged();
            }
        }
        // Clearing the flag here is what ends a refund once everything has been returned.
        if (pendingInsertions.isEmpty() && pendingFluids.isEmpty()) { refundPending = false; return; }
        // While fluids are queued and the platform reports a fluid problem, items are held back
        // too.
        if (!pendingFluids.isEmpty() && !PlatformFluidAccess.INSTANCE.problem().isEmpty()) return;
        if (refundPending) {
            // Items go back to the network storage; fluids are flushed by the platform layer.
            var access = CraftingNetwork.storage(level, pos, refundCache);
            for (int i = 0; i < pendingInsertions.size(); i++) {
                // pushStack gives back what storage could not take, and that remainder stays
                // queued for the next tick.
                pendingInsertions.set(i, access.pushStack(pendingInsertions.get(i).copy()));
            }
            pendingInsertions.removeIf(ItemStack::isEmpty);
            PlatformFluidAccess.INSTANCE.flush(level, pos, pendingFluids);
            // Returning keeps a refunding node from also feeding the machine in the same tick.
            setChanged(); return;
        }
        var facing = state.getValue(MachineInputNodeBlock.FACING);
        var machinePos = pos.relative(facing);
        // The machine is the block in front, reached through its face toward the node; facing
        // NORTH means pos.north() and side SOUTH.
        var machineSide = facing.getOpposite();
        if (!level.isLoaded(machinePos)) return;
        for (var fluid : pendingFluids.contents()) {
            // The final false makes this a real insert; insertionProblem passes true to only
            // simulate.
            long accepted = PlatformFluidAccess.INSTANCE.insertMachine(level, machinePos, machineSide, fluid.key(), fluid.amount(), false);
            if (accepted > 0) pendingFluids.take(fluid.key(), accepted);
        }
        for (int i = 0; i < pendingInsertions.size(); i++) {
            var stack = pendingInsertions.get(i);
            if (stack.isEmpty()) continue;
            // A copy is offered so the queued stack stays intact; a fully accepted stack comes
            // back empty and is removed below.
            var remainder = PlatformItemAccess.INSTANCE.insertItem(level, machinePos, machineSide, stack.copy(), false);
            pendingInsertions.set(i, remainder);
        }
        pendingInsertions.removeIf(ItemStack::isEmpty);
        setChanged();
    }

    /**
     * Queued items and fluids are kept; with the coordinator cleared, serverTick skips the claim
     * check and keeps inserting them.
     */
    public void release(UUID taskId, UUID stepId) {
        if (Objects.equals(taskId, activeTaskId) && Objects.equals(stepId, activeStepId)) {
            activeTaskId = null; activeStepId = null; coordinator = null;
            stochasticClaim = false; needsReset = false; setChanged();
        }
    }

    /**
     * Fluids stay queued and are marked for refund, while the items go to the caller; release runs
     * last because it clears the ids that owns needs.
     */
    public List<ItemStack> cancelPending(UUID taskId, UUID stepId) {
        if (!owns(taskId, stepId)) return List.of();
        var out = new ArrayList<>(pendingInsertions);
        pendingInsertions.clear();
        refundPending = !pendingFluids.isEmpty();
        release(taskId, stepId); setChanged(); return out;
    }

    /**
     * Unlike cancelPending, the claim and queued fluids are kept.
     */
    public List<ItemStack> stopPending(UUID taskId, UUID stepId) {
        if (!owns(taskId, stepId)) return List.of();
        var out = new ArrayList<>(pendingInsertions);
        pendingInsertions.clear();
        setChanged();
        return out;
    }

    public String insertionProblem(List<ItemStack> items) {
        return insertionProblem(items, List.of());
    }

    /**
     * Checks run in order (world, chunk, fluids, inventory, then each item), and the first
     * failure's message is returned; an empty string means every check passed.
     */
    public String insertionProblem(List<ItemStack> items, List<FluidAmount> fluids) {
        if (level == null) return "No world";
        var facing = getBlockState().getValue(MachineInputNodeBlock.FACING);
        var target = worldPosition.relative(facing);
        var side = facing.getOpposite();
        if (!level.isLoaded(target)) return "Machine chunk is unloaded";
        if (!fluids.isEmpty()) {
            var fluidAccess = PlatformFluidAccess.INSTANCE;
            if (!fluidAccess.problem().isEmpty()) return fluidAccess.problem();
            if (!fluidAccess.hasTank(level, target, side)) return "No fluid handler on the working face";
            for (var fluid : fluids) {
                if (!fluid.valid() || !fluid.key().usable(level.registryAccess())) return "Unknown or invalid fluid: " + fluid.key().name();
                if (!fluidAccess.representable(fluid.amount())) return "Fluid quantity is not representable on this loader";
                // A simulated insert; only zero accepted is a failure, so partial acceptance
                // passes.
                if (fluidAccess.insertMachine(level, target, side, fluid.key(), fluid.amount(), true) == 0)
                    return "Fluid rejected by machine face: " + fluid.key().name();
            }
        }
        // The inventory check applies only when there are items to insert.
        if (!items.isEmpty() && !PlatformItemAccess.INSTANCE.hasInventory(level, target, side))
            return "No inventory at " + target.toShortString();
        for (var item : items) {
            if (item.isEmpty()) continue;
            // Simulated insert; a remainder equal to the input means nothing was accepted.
            int remaining = PlatformItemAccess.INSTANCE.insertItem(level, target, side, item.copy(), true).getCount();
            // Offering 16 and getting 16 back fails, while getting 10 back passes; a furnace
            // reached from any side but the top gets its own message.
            if (remaining == item.getCount())
                return level.getBlockEntity(target) instanceof AbstractFurnaceBlockEntity && side != Direction.UP
                    ? "Furnace ore goes in the TOP; this node touches " + side
                    : item.getHoverName().getString() + " rejected by " + side + " face (full or filtered)";
        }
        return "";
    }

    /**
     * No ownership check; fluids, ids and the coordinator are left as they are.
     */
    public List<ItemStack> drain() {
        var out = new ArrayList<>(pendingInsertions);
        pendingInsertions.clear();
        setChanged();
        return out;
    }

    /**
     * {@code CustomName} is written even when empty so it overwrites any stale value on save.
     */
    protected void saveFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("CustomName", customName != null ? customName : "");
        if (coordinator != null) coordinator.save(tag, "Coordinator");
        tag.putBoolean("RefundPending", refundPending);
        tag.putBoolean("StochasticClaim", stochasticClaim);
        tag.putBoolean("NeedsReset", needsReset);
        tag.put("PendingFluids", pendingFluids.save());
        tag.put("Pending", InventoryPersistence.save(pendingInsertions, registries));
        // The step id is written only alongside a task id.
        if (activeTaskId != null) {
            tag.store("TaskId", UUIDUtil.CODEC, activeTaskId);
            tag.store("StepId", UUIDUtil.CODEC, activeStepId);
        }
    }

    protected void loadFabricateData(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys fall back to empty lists, empty strings or false.
        pendingFluids.load(tag.getListOrEmpty("PendingFluids"));
        customName = tag.getStringOr("CustomName", "");
        coordinator = NetworkAddress.load(tag, "Coordinator");
        refundPending = tag.getBooleanOr("RefundPending", false);
        stochasticClaim = tag.getBooleanOr("StochasticClaim", false);
        needsReset = tag.getBooleanOr("NeedsReset", false);
        // Each id is null when its key is absent.
        activeTaskId = tag.read("TaskId", UUIDUtil.CODEC).isPresent() ? tag.read("TaskId", UUIDUtil.CODEC).orElseThrow() : null;
        activeStepId = tag.read("StepId", UUIDUtil.CODEC).isPresent() ? tag.read("StepId", UUIDUtil.CODEC).orElseThrow() : null;
        InventoryPersistence.load(tag.getListOrEmpty("Pending"), pendingInsertions, registries);
    }

    @Override
    public void preRemoveSideEffects(BlockPos position, BlockState next) {
        // Runs before the superclass removal and only when the entity is in a level.
        if (level != null) BlockRecovery.drop(level, worldPosition);
        super.preRemoveSideEffects(position, next);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        var tag = new CompoundTag();
        // Without a level, RegistryAccess.EMPTY is used, so saving still works before the entity
        // is placed.
        saveFabricateData(tag, level == null ? RegistryAccess.EMPTY : level.registryAccess());
        // Every field goes under the single VersionNbt.FLAT entry rather than as separate keys.
        output.store(VersionNbt.FLAT, tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // A missing entry becomes an empty tag, so every field takes its default.
        loadFabricateData(input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new), input.lookup());
    }
}
