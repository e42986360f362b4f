/*
 * Tracks crafting tasks by id. Starting a task reserves its raw items and fluids from network
 * storage, and each tick dispatches ready steps to crafter units or to machine input and output
 * nodes. Workers report back through complete using the step's receipt, and finished or cancelled
 * tasks hand their holdings back. Anything leaving a task (failed reservations, byproducts,
 * cancellation and completion leftovers) collects in the shared refunds list and fluid buffer,
 * which tick pushes to storage at its start and end. The dirty callback runs after each persistent
 * change, and save/load round-trip refunds plus every task with its steps, statuses and holdings.
 */
package com.welvano.engine;

import com.welvano.block.entity.CrafterUnitBlockEntity;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidBuffer;
import com.welvano.fluid.FluidKey;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.recipe.CraftingValidation;
import com.welvano.recipe.EncodedRecipe;
import com.tom.storagemod.inventory.IInventoryAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Schedules crafting tasks and holds the items and fluids reserved for them, along with any
 * refunds still waiting for storage space.
 */
public class CraftingTaskManager {

    /**
     * Insertion-ordered, so tick visits tasks and save writes them in start order; tick removes
     * finished tasks through the iterator.
     */
    private final Map<UUID, CraftingTask> activeTasks = new LinkedHashMap<>();
    /**
     * Items waiting to go back to storage; flush replaces each with what storage rejected and
     * drops empties, so entries stay while storage is full or no access is given.
     */
    private final List<ItemStack> refunds = new ArrayList<>();
    /**
     * Shared by all tasks; fluids from finished or cancelled tasks and failed reservations
     * accumulate here until flushFluids moves them out.
     */
    private final FluidBuffer fluidRefunds = new FluidBuffer();
    /**
     * Run after each change that should be persisted; the no-argument constructor supplies a
     * no-op.
     */
    private final Runnable dirty;

    /** Fluids returned from tasks that are awaiting storage space. */
    public FluidBuffer fluidRefunds() { return fluidRefunds; }

    /**
     * Snapshots the contents before flushing, so dirty runs only when the platform actually moved
     * some fluid.
     */
    private void flushFluids(Level level, BlockPos root) {
        List<com.welvano.fluid.FluidAmount> before = fluidRefunds.contents();
        PlatformFluidAccess.INSTANCE.flush(level, root, fluidRefunds);
        if (!before.equals(fluidRefunds.contents())) dirty.run();
    }

    /**
     * Empties both the escrow and the intermediate fluids of a task into the shared refund buffer.
     */
    private void releaseFluids(CraftingTask task) {
        fluidRefunds.addAll(task.getEscrowFluids().drain());
        fluidRefunds.addAll(task.getIntermediateFluids().drain());
    }

    /**
     * Pulls each needed fluid in as many extraction calls as it takes. On any shortfall, what was
     * already pulled moves to fluidRefunds and null is returned. Example: needing 1000 when
     * extraction returns 600 takes a second call; if that returns 0, the 600 is refunded and null
     * returned.
     */
    private FluidBuffer reserveFluids(Map<FluidKey, Long> needed, Level level, BlockPos root) {
        FluidBuffer pulled = new FluidBuffer();
        // One counter spans every fluid in this call, so the cap bounds the total number of
        // extraction calls, not the calls per fluid.
        int transfers = 0;
        for (var e : needed.entrySet()) {
            long left = e.getValue();
            while (left > 0) {
                // A malformed source must not turn reservation into an unbounded execute call.
                long n = ++transfers <= 20000 && level != null && root != null
                        ? PlatformFluidAccess.INSTANCE.extractNetwork(level, root, e.getKey(), left, false) : 0;
                // A null level or root also yields n = 0, so without a world only an empty
                // requirement map succeeds.
                if (n <= 0) { fluidRefunds.addAll(pulled.drain()); dirty.run(); return null; }
                pulled.add(e.getKey(), n);
                left -= n;
            }
        }
        return pulled;
    }

    public CraftingTaskManager() { this(() -> {}); }
    public CraftingTaskManager(Runnable dirty) { this.dirty = dirty; }
    /**
     * Without item access, only plans with no raw item needs can start.
     */
    public CraftingTask startTask(CraftingPlan plan) { return startTask(plan, null); }
    /**
     * Passes no world, so any fluid requirement fails reservation and no task starts.
     */
    public synchronized CraftingTask startTask(CraftingPlan plan, IInventoryAccess access) {
        return startTask(plan, access, null, null);
    }

    /**
     * Reserves every raw requirement of a possible plan. Any pull failure returns every item and
     * fluid already reserved, then produces no task.
     */
    public synchronized CraftingTask startTask(CraftingPlan plan, IInventoryAccess access,
            Level level, BlockPos root) {
        // Null or impossible plans reserve nothing; item access may be null only when no raw items
        // are needed.
        if (plan == null || !plan.isPossible() || access == null && !plan.getRawItemsNeeded().isEmpty())
            return null;
        List<ItemStack> pulled = new ArrayList<>();
        for (var entry : plan.getRawItemsNeeded().entrySet()) {
            long left = entry.getValue();
            while (left > 0) {
                ItemStack sample = entry.getKey().getStack();
                // Pulls at most one stack per call. Example: 130 of an item with max stack 64
                // takes pulls of 64, 64 and 2 when each returns the full amount.
                ItemStack got = access.pullMatchingStack(sample, Math.min(sample.getMaxStackSize(), left));
                // On a shortfall every item already pulled goes to refunds and is pushed straight
                // back to storage.
                if (got.isEmpty()) { refunds.addAll(pulled); flush(refunds, access); dirty.run(); return null; }
                pulled.add(got); left -= got.getCount();
            }
        }
        // Fluids are reserved only after all items succeed; a fluid failure refunds the items too.
        FluidBuffer fluidPulled = reserveFluids(plan.getRawFluidsNeeded(), level, root);
        if (fluidPulled == null) { refunds.addAll(pulled); flush(refunds, access); dirty.run(); return null; }
        CraftingTask task = new CraftingTask(UUID.randomUUID(), plan);
        task.getEscrowFluids().addAll(fluidPulled.drain());
        task.getEscrowInventory().addAll(pulled);
        // Only a fully reserved plan becomes an active task.
        activeTasks.put(task.getId(), task); dirty.run(); return task;
    }

    /**
     * Without access, the refunded items stay buffered until the next flush that has storage
     * access.
     */
    public synchronized void cancelTask(UUID id) { cancelTask(id, null); }
    /**
     * Marks the task cancelled and moves its held items and fluids to refunds, but leaves it in
     * activeTasks. Tick removes it once it reports done, after unwinding its dispatched machine
     * steps. Unknown ids are ignored.
     */
    public synchronized void cancelTask(UUID id, IInventoryAccess access) {
        CraftingTask task = activeTasks.get(id);
        if (task == null) return;
        task.cancel();
        releaseFluids(task);
        refunds.addAll(task.getEscrowInventory());
        task.getEscrowInventory().clear();
        refunds.addAll(task.getIntermediateBuffer());
        task.getIntermediateBuffer().clear();
        flush(refunds, access);
        dirty.run();
    }

    /**
     * Returns the live values view of the map, so later task additions and removals show through
     * it.
     */
    public Collection<CraftingTask> getActiveTasks() { return activeTasks.values(); }
    public boolean contains(UUID id) { return activeTasks.containsKey(id); }

    /**
     * Flushes refunds first. For each task it then unwinds a cancellation, removes the task if
     * done, cancels it if a worker lost its step, and otherwise dispatches ready steps. A final
     * flush lets this tick's refunds reach storage.
     */
    public synchronized void tick(Level level, BlockPos owner, IInventoryAccess access, List<CrafterUnitBlockEntity> crafters,
            Map<String, MachineInputNodeBlockEntity> inputs, Map<String, MachineOutputNodeBlockEntity> outputs) {
        flush(refunds, access);
        flushFluids(level, owner);
        Iterator<CraftingTask> it = activeTasks.values().iterator();
        while (it.hasNext()) {
            CraftingTask task = it.next();
            // Each dispatched machine step of a cancelled task with a loaded worker is unwound:
            // the owning output node returns its held items, or the input nodes drop the pending
            // job.
            if (task.isCancelled()) for (CraftingStep step : task.getPlan().getSteps()) {
                if (step.getStatus() == CraftingStep.Status.DISPATCHED
                        && step.getType() == CraftingStep.Type.MACHINE_PROCESSING
                        && step.getWorker() != null && step.getWorkerAddress().loaded(level)) {
                    if (step.getWorkerAddress().device(level) instanceof MachineOutputNodeBlockEntity out
                            && out.owns(task.getId(), step.getReceipt())) {
                        // Skipped until the output node's peers are loaded, so the step is retried
                        // on a later tick.
                        if (!out.peersLoaded()) continue;
                        // Demand steps start an output-side cancellation and stay dispatched
                        // rather than being marked completed here.
                        if (step.isDemand()) { refunds.addAll(out.beginCancellation()); dirty.run(); continue; }
                        refunds.addAll(out.cancelJob(task.getId(), step.getId()));
                    } else if (!step.isDemand())
                        for (MachineInputNodeBlockEntity in : inputs.values())
                            refunds.addAll(in.cancelPending(task.getId(), step.getId()));
                    // Marked completed even when no node returned anything, so an unreachable job
                    // cannot keep the cancelled task open.
                    task.markStepCompleted(step.getId()); dirty.run();
                }
            }
            // A done task returns every held item and fluid to refunds before removal through the
            // iterator.
            if (task.isDone()) { releaseFluids(task); refunds.addAll(task.getEscrowInventory()); task.getEscrowInventory().clear(); refunds.addAll(task.getIntermediateBuffer()); task.getIntermediateBuffer().clear(); it.remove(); dirty.run(); continue; }
            for (CraftingStep running : task.getPlan().getSteps()) {
                // Steps whose worker is unloaded are skipped rather than treated as lost, since
                // ownership cannot be checked.
                if (running.getStatus() != CraftingStep.Status.DISPATCHED || running.getWorker() == null
                        || !running.getWorkerAddress().loaded(level)) continue;
                BlockEntity worker = running.getWorkerAddress().device(level);
                // Crafter units are checked by step id and output nodes by receipt, matching how
                // each kind is dispatched below.
                boolean owns = worker instanceof CrafterUnitBlockEntity c && c.owns(task.getId(), running.getId())
                        || worker instanceof MachineOutputNodeBlockEntity o && o.owns(task.getId(), running.getReceipt());
                // A loaded worker that no longer owns the step cancels the whole task, and the
                // step is then marked completed.
                if (!owns) { cancelTask(task.getId(), access); task.markStepCompleted(running.getId()); dirty.run(); }
            }
            // Each ready step passes a series of gates. A failed gate usually writes a waiting
            // message and moves on, leaving the step ready for a later tick.
            for (CraftingStep step : task.getReadySteps()) {
                // Steps whose saved data was flagged invalid are never dispatched.
                if (step.getWaiting().startsWith("Invalid saved")) continue;
                // Steps with fluid recipes wait, showing the platform's message, while the
                // platform reports a fluid problem.
                if (step.getEncodedRecipe() != null && step.getEncodedRecipe().hasFluids()
                        && !PlatformFluidAccess.INSTANCE.problem().isEmpty()) { step.setWaiting(PlatformFluidAccess.INSTANCE.problem()); continue; }
                // Operations are charged once per dispatch further down, so this caps dispatches
                // per task.
                if (task.getOperations() >= 20000) { step.setWaiting("Task operation limit reached (20000)"); continue; }
                // Demand steps are re-attempted until they receive their demanded item, bounded by
                // an attempt counter and limit.
                if (step.isDemand()) {
                    if (!step.getWaiting().isEmpty() && step.getWaiting().startsWith("Invalid saved")) continue;
                    if (task.getOperations() >= 20000) { step.setWaiting("Task operation limit reached (20000)"); continue; }
                    // Example message: "Attempt limit reached: 3 / 3"; increaseAttemptLimit can
                    // raise the limit so the step proceeds again.
                    if (step.getAttempts() >= step.getAttemptLimit()) { step.setWaiting("Attempt limit reached: " + step.getAttempts() + " / " + step.getAttemptLimit()); continue; }
                    // Byproducts must reach storage before another attempt can reserve or consume the pool.
                    if (!refunds.isEmpty() || !fluidRefunds.isEmpty()) { step.setWaiting("Waiting for storage space for byproducts"); continue; }
                    if (step.needsRetry()) {
                        // Retry plans the whole child subgraph for another attempt.
                        CraftingPlan retry = new CraftingDAGCalculator(level, access, CraftingNetwork.recipes(level, owner), List.of())
                                .withFluids(owner).calculateAttempt(step.getPattern(), step.getDemand());
                        // Uses the planner's own problem text if present, else lists missing items
                        // as "count x name" and missing fluids by display text, comma separated.
                        if (!retry.isPossible()) { step.setWaiting(!retry.getProblem().isEmpty() ? retry.getProblem() : "Missing retry ingredients: " + Stream.concat(retry.getMissingItems().entrySet().stream().map(e -> e.getValue() + "x " + e.getKey().getStack().getHoverName().getString()), retry.getMissingFluids().entrySet().stream().map(e -> new com.welvano.fluid.FluidAmount(e.getKey(), e.getValue()).display())).collect(Collectors.joining(", "))); continue; }
                        // Reserve the complete replacement subgraph before mutating the live DAG. One
                        // failed item refunds every raw requirement already taken.
                        if ((long) task.getOperations() + retry.getSteps().size() > 20000L || task.getPlan().getSteps().size() + retry.getSteps().size() > 20000) { step.setWaiting("Task operation limit reached (20000)"); continue; }
                        // On failure reserve has already moved partial pulls to refunds, which the
                        // closing flush returns.
                        List<ItemStack> pulled = reserve(retry.getRawItemsNeeded(), access);
                        if (pulled == null) { step.setWaiting("Waiting for retry ingredients"); continue; }
                        FluidBuffer fluidPulled = reserveFluids(retry.getRawFluidsNeeded(), level, owner);
                        // reserveFluids already refunded its partial fluids; only the items are
                        // refunded here.
                        if (fluidPulled == null) { refunds.addAll(pulled); step.setWaiting("Waiting for retry fluids"); continue; }
                        task.getEscrowFluids().addAll(fluidPulled.drain());
                        task.getEscrowInventory().addAll(pulled);
                        // The newly reserved items join the task escrow for the retry subgraph.
                        ArrayList<CraftingStep> children = new ArrayList<>(retry.getSteps()); CraftingStep leaf = children.removeLast(); task.prepareDemand(step, leaf, children); dirty.run(); if (step.getStatus() != CraftingStep.Status.READY) continue; }
                }
                // Uses the first crafter unit that is present, loaded and idle; if there is none,
                // the step waits without a message.
                if (step.getType() == CraftingStep.Type.CRAFTING_TABLE) {
                    CrafterUnitBlockEntity worker = crafters.stream().filter(candidate -> !candidate.isRemoved() && NetworkAddress.of(candidate).loaded(level) && candidate.isIdle()).findFirst().orElse(null);
                    if (worker == null) continue;
                    CraftingValidation.Result result = CraftingValidation.resolve(level, step.getInputs(), step.getEncodedRecipe());
                    // Re-resolves the recipe from the step's inputs. An output differing in item,
                    // components or count from the planned one cancels the whole task and stops
                    // processing its steps this tick.
                    if (result == null || !ItemStack.isSameItemSameComponents(result.output(), step.getOutput()) || result.output().getCount() != step.getOutput().getCount()) { cancelTask(task.getId(), access); break; }
                    // Null means the task held too little; takeInputs has already put back what it
                    // took.
                    List<ItemStack> taken = takeInputs(task, step); if (taken == null) continue;
                    step.setWorkerAddress(NetworkAddress.of(worker));
                    // The crafter gets the manager's address, used to report completion back.
                    worker.startCrafting(NetworkAddress.of(level, owner), task.getId(), step.getId(), result.output(), result.remainders());
                } else {
                    // Without an encoded recipe, the machine step silently stays ready.
                    EncodedRecipe rec = step.getEncodedRecipe();
                    if (rec == null) continue;
                    if (!rec.outputProblem().isEmpty()) { step.setWaiting(rec.outputProblem()); continue; }
                    String overlap = CraftingNetwork.fluidOverlapProblem(rec, inputs, outputs);
                    if (!overlap.isEmpty()) { step.setWaiting(overlap); continue; }
                    // Ports are grouped by node name, so several ports naming one node merge into
                    // one list for that node.
                    Map<String, List<ItemStack>> inRoutes = routes(rec.getInputPorts()), outRoutes = routes(rec.getOutputPorts());
                    Map<String, List<FluidAmount>> fluidIns = fluidRoutes(rec.getInputPorts()), fluidOuts = fluidRoutes(rec.getOutputPorts());
                    // Blocked when any named input or output node is missing, removed, unloaded or
                    // cannot accept its share, or an output node reports a face problem; the step
                    // then waits silently.
                    boolean blocked = inRoutes.entrySet().stream().anyMatch(e -> { MachineInputNodeBlockEntity n = inputs.get(e.getKey()); return n == null || n.isRemoved() || !NetworkAddress.of(n).loaded(level) || !n.canAccept(e.getValue(), fluidIns.getOrDefault(e.getKey(), List.of())); }) || outRoutes.entrySet().stream().anyMatch(e -> { MachineOutputNodeBlockEntity n = outputs.get(e.getKey()); return n == null || n.isRemoved() || !NetworkAddress.of(n).loaded(level) || !n.canAccept(e.getValue(), fluidOuts.getOrDefault(e.getKey(), List.of())) || !n.faceProblem().isEmpty(); });
                    if (blocked) continue;
                    Map<FluidKey, Long> neededFluids = FluidAmount.totals(rec.getFluidInputs());
                    // Fluids are only checked here, not yet taken.
                    if (!task.hasFluids(neededFluids)) { step.setWaiting("Waiting for collected fluid prerequisites"); continue; }
                    // Items are taken only after the fluid check passes, and fluids only after the
                    // items succeed, so a shortfall in either leaves both with the task.
                    List<ItemStack> taken = takeInputs(task, step);
                    if (taken == null) continue;
                    // Item and fluid prerequisites reserve together. Neither resource is consumed until both are present.
                    neededFluids.forEach(task::takeFluid);
                    LinkedHashMap<NetworkAddress, List<ItemStack>> outputPositions = new LinkedHashMap<>();
                    // Maps each output node's address to the items routed to it, in port order.
                    outRoutes.forEach((name, items) -> outputPositions.put(NetworkAddress.of(outputs.get(name)), items));
                    // The anchor is the node of the first output route in port order.
                    MachineOutputNodeBlockEntity anchor = outputs.get(outRoutes.keySet().iterator().next());
                    // The first output node coordinates the job and is told about every sibling output node.
                    step.setWorkerAddress(NetworkAddress.of(anchor)); step.dispatch();
                    // The anchor receives the manager address, the input node addresses, the task
                    // id and receipt, and the item destinations of every output node.
                    anchor.acceptNetworkJob(NetworkAddress.of(level, owner), inRoutes.keySet().stream().map(name -> NetworkAddress.of(inputs.get(name))).toList(), task.getId(), step.getReceipt(), outputPositions);
                    LinkedHashMap<NetworkAddress, List<FluidAmount>> outputFluidPositions = new LinkedHashMap<>(); fluidOuts.forEach((name, fluids) -> outputFluidPositions.put(NetworkAddress.of(outputs.get(name)), fluids)); anchor.acceptFluidOutputs(outputFluidPositions);
                    // Only demand steps pass their recipe to the anchor.
                    if (step.isDemand()) anchor.setOutputDefinition(rec);
                    // Each input node gets its items and fluids, a stochastic-claim flag set for
                    // demand steps, and the anchor's address as coordinator.
                    inRoutes.forEach((name, items) -> { MachineInputNodeBlockEntity inputNode = inputs.get(name); inputNode.acceptJob(task.getId(), step.getReceipt(), items, fluidIns.getOrDefault(name, List.of())); inputNode.setStochasticClaim(step.isDemand()); inputNode.setCoordinator(NetworkAddress.of(anchor)); });
                }
                // Both dispatch branches reach here; each dispatch counts toward the task's
                // operation limit.
                task.chargeOperation();
                step.setStatus(CraftingStep.Status.DISPATCHED); dirty.run();
            }
        }
        flush(refunds, access);
        flushFluids(level, owner);
    }

    /**
     * Pulls stack by stack like startTask but does not flush. Null access counts as an immediate
     * shortfall, and partial pulls go to refunds before null is returned.
     */
    private List<ItemStack> reserve(Map<ItemStackKey, Long> needed, IInventoryAccess access) {
        ArrayList<ItemStack> pulled = new ArrayList<>();
        for (var e : needed.entrySet()) {
            long left = e.getValue();
            while (left > 0) { ItemStack sample = e.getKey().getStack(); ItemStack got = access == null ? ItemStack.EMPTY : access.pullMatchingStack(sample, Math.min(left, sample.getMaxStackSize())); if (got.isEmpty()) { refunds.addAll(pulled); dirty.run(); return null; } pulled.add(got); left -= got.getCount(); }
        }
        return pulled;
    }

    /**
     * Raises the limit on every uncompleted demand step of a live task. Returns whether any step
     * changed, and false for unknown or cancelled tasks.
     */
    public synchronized boolean increaseAttemptLimit(UUID taskId, int limit) {
        CraftingTask task = activeTasks.get(taskId);
        if (task == null || task.isCancelled()) return false;
        boolean changed = false;
        for (CraftingStep step : task.getPlan().getSteps())
            if (step.isDemand() && step.getStatus() != CraftingStep.Status.COMPLETED)
                changed |= step.increaseLimit(limit);
        if (changed) dirty.run();
        return changed;
    }

    /**
     * Groups port items by node name, keeping first-seen node order. Example: ports (A,[x]),
     * (B,[y]), (A,[z]) give A→[x,z] and B→[y].
     */
    public static Map<String, List<ItemStack>> routes(List<EncodedRecipe.Port> ports) {
        Map<String, List<ItemStack>> result = new LinkedHashMap<>();
        for (EncodedRecipe.Port port : ports) result.computeIfAbsent(port.node(), k -> new ArrayList<>()).addAll(port.items());
        return result;
    }

    /**
     * Groups port fluids by node name the same way routes groups items.
     */
    public static Map<String, List<FluidAmount>> fluidRoutes(List<EncodedRecipe.Port> ports) {
        LinkedHashMap<String, List<FluidAmount>> result = new LinkedHashMap<>();
        for (EncodedRecipe.Port port : ports) result.computeIfAbsent(port.node(), k -> new ArrayList<>()).addAll(port.fluids());
        return result;
    }

    /**
     * Takes each non-empty input from the task. On a partial take, everything taken so far goes
     * back into the intermediate buffer and null is returned. Example: for inputs of 4 and 2 with
     * only 1 of the second available, stacks of 4 and 1 are deposited back.
     */
    private List<ItemStack> takeInputs(CraftingTask task, CraftingStep step) {
        List<ItemStack> taken = new ArrayList<>();
        for (ItemStack input : step.getInputs()) {
            if (input.isEmpty()) continue;
            ItemStack got = task.takeItem(input, input.getCount());
            if (!got.isEmpty()) taken.add(got);
            if (got.getCount() != input.getCount()) { taken.forEach(task::depositIntermediate); return null; }
        }
        return taken;
    }

    private void flush(List<ItemStack> buffer, IInventoryAccess access) {
        // Without storage access, items stay buffered rather than being dropped.
        if (access == null) return;
        // Each entry is replaced by the remainder storage did not accept, and dirty runs only when
        // some of it moved.
        for (int i = 0; i < buffer.size(); i++) { ItemStack before = buffer.get(i); ItemStack remaining = access.pushStack(before.copy()); if (remaining.getCount() != before.getCount()) dirty.run(); buffer.set(i, remaining); }
        buffer.removeIf(ItemStack::isEmpty);
    }

    /**
     * Completes by step id, bypassing the receipt lookup and item handling of complete.
     */
    public synchronized void onStepCompleted(UUID task, UUID step) { CraftingTask t = activeTasks.get(task); if (t != null) { t.markStepCompleted(step); dirty.run(); } }
    /** Completes a dispatched step with the items it produced. */
    public synchronized boolean complete(UUID taskId, UUID receipt, List<ItemStack> produced) { return complete(taskId, receipt, produced, List.of()); }

    /** Completes a dispatched step with its produced items and fluids; a cancelled task refunds them. */
    public synchronized boolean complete(UUID taskId, UUID receipt, List<ItemStack> produced, List<FluidAmount> fluids) {
        CraftingTask task = activeTasks.get(taskId);
        if (task == null) return false;
        // The step is found by receipt, not by id; a repeated completion is rejected once the step
        // has left DISPATCHED.
        CraftingStep step = task.getPlan().getSteps().stream().filter(s -> s.getReceipt().equals(receipt)).findFirst().orElse(null);
        if (step == null || step.getStatus() != CraftingStep.Status.DISPATCHED) return false;
        // Fluids of a cancelled task go straight to refunds; otherwise they become intermediates
        // for later steps.
        if (task.isCancelled()) fluidRefunds.addAll(fluids);
        else task.getIntermediateFluids().addAll(fluids);
        for (ItemStack stack : produced) {
            // Anything other than a demand step's target item is refunded as a byproduct.
            if (task.isCancelled() || step.isDemand() && !ItemStack.isSameItemSameComponents(stack, step.getDemand())) refunds.add(stack.copy());
            else task.depositIntermediate(stack);
        }
        // A step that does not accept the receipt is reopened for another attempt.
        if (!task.isCancelled() && !step.receive(produced)) { step.setStatus(CraftingStep.Status.READY); step.setWaiting(""); }
        else task.markStepCompleted(step.getId());
        // True whenever a matching dispatched step was found, whether it completed or reopened.
        dirty.run(); return true;
    }

    /**
     * The access argument is unused; anything routed to refunds waits for tick's flush.
     */
    public synchronized void onStepCompleted(UUID task, UUID receipt, ItemStack produced, IInventoryAccess access) {
        complete(task, receipt, List.of(produced));
    }

    /** Removes and returns every refunded and task-held fluid. */
    public List<com.welvano.fluid.FluidAmount> drainFluids() {
        ArrayList<com.welvano.fluid.FluidAmount> result = new ArrayList<>(fluidRefunds.drain());
        for (CraftingTask task : activeTasks.values()) {
            result.addAll(task.getEscrowFluids().drain());
            result.addAll(task.getIntermediateFluids().drain());
        }
        dirty.run();
        return result;
    }

    /**
     * Collects refunds and every task's escrowed and intermediate items, then clears all tasks.
     * Fluids are not included; drainFluids returns those.
     */
    public List<ItemStack> drain() {
        List<ItemStack> drops = new ArrayList<>(refunds); refunds.clear();
        for (CraftingTask task : activeTasks.values()) { drops.addAll(task.getEscrowInventory()); drops.addAll(task.getIntermediateBuffer()); }
        activeTasks.clear(); dirty.run(); return drops;
    }

    /**
     * Writes refunds, then per task its id, target, amount, cancelled flag, operation count, item
     * and fluid holdings. Each step adds its id, worker, type, status, output, recipe, demand and
     * dependency ids as strings.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("FluidRefunds", fluidRefunds.save());
        tag.put("Refunds", InventoryPersistence.save(refunds, registries));
        ListTag tasks = new ListTag();
        for (CraftingTask task : activeTasks.values()) {
            CompoundTag t = new CompoundTag(); t.store("Id", UUIDUtil.CODEC, task.getId());
            t.put("Target", VersionNbt.save(task.getPlan().getTargetItem(), registries));
            if (task.getPlan().getTargetFluid() != null) t.put("TargetFluid", task.getPlan().getTargetFluid().save());
            t.put("FluidEscrow", task.getEscrowFluids().save()); t.put("FluidBuffer", task.getIntermediateFluids().save());
            t.putInt("Amount", task.getPlan().getTargetAmount()); t.putBoolean("Cancelled", task.isCancelled()); t.putInt("Operations", task.getOperations());
            t.put("Escrow", InventoryPersistence.save(task.getEscrowInventory(), registries));
            t.put("Buffer", InventoryPersistence.save(task.getIntermediateBuffer(), registries));
            ListTag steps = new ListTag();
            for (CraftingStep step : task.getPlan().getSteps()) {
                CompoundTag s = new CompoundTag(); s.store("Id", UUIDUtil.CODEC, step.getId());
                if (step.getWorkerAddress() != null) step.getWorkerAddress().save(s, "Worker");
                s.putString("Type", step.getType().name()); s.putString("Status", step.getStatus().name()); s.put("Output", VersionNbt.save(step.getOutput(), registries));
                if (step.getPattern() != null) s.put("Recipe", step.getPattern().save(registries));
                s.put("Demand", step.saveDemand(registries));
                ListTag deps = new ListTag(); for (UUID dep : step.getDependencies()) deps.add(StringTag.valueOf(dep.toString()));
                s.put("Dependencies", deps); steps.add(s);
            }
            t.put("Steps", steps); tasks.add(t);
        }
        tag.put("Tasks", tasks);
        return tag;
    }

    /**
     * Rebuilds each plan from its saved steps with empty raw requirement maps. Step inputs come
     * from the saved recipe, or an empty list when there is none. A step missing its id, or with
     * an unrecognised type or status, throws.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        activeTasks.clear();
        fluidRefunds.load(tag.getListOrEmpty("FluidRefunds")); InventoryPersistence.load(tag.getListOrEmpty("Refunds"), refunds, registries);
        ListTag tasks = tag.getListOrEmpty("Tasks");
        for (int i = 0; i < tasks.size(); i++) {
            CompoundTag t = tasks.getCompoundOrEmpty(i); List<CraftingStep> steps = new ArrayList<>(); List<CraftingStep.Status> statuses = new ArrayList<>();
            ListTag saved = t.getListOrEmpty("Steps");
            for (int j = 0; j < saved.size(); j++) {
                CompoundTag s = saved.getCompoundOrEmpty(j); EncodedRecipe rec = s.contains("Recipe") ? EncodedRecipe.load(s.getCompoundOrEmpty("Recipe"), registries) : null;
                CraftingStep step = new CraftingStep(s.read("Id", UUIDUtil.CODEC).orElseThrow(), CraftingStep.Type.valueOf(s.getStringOr("Type", "")), VersionNbt.stack(registries, s.getCompoundOrEmpty("Output")), rec != null ? rec.getInputs() : NonNullList.create(), null, rec);
                step.loadDemand(s.getCompoundOrEmpty("Demand"), registries);
                step.setWorkerAddress(NetworkAddress.load(s, "Worker"));
                ListTag deps = s.getListOrEmpty("Dependencies"); for (int k = 0; k < deps.size(); k++) step.addDependency(UUID.fromString(deps.getStringOr(k, "")));
                // Statuses are held aside and applied only after the task is built.
                steps.add(step); statuses.add(CraftingStep.Status.valueOf(s.getStringOr("Status", "")));
            }
            // Completed steps are first marked through the task so its completion bookkeeping is
            // rebuilt.
            CraftingTask task = new CraftingTask(t.read("Id", UUIDUtil.CODEC).orElseThrow(), new CraftingPlan(VersionNbt.stack(registries, t.getCompoundOrEmpty("Target")), t.getIntOr("Amount", 0), java.util.Map.of(), java.util.Map.of(), steps)); if (t.contains("TargetFluid")) task.getPlan().fluids(FluidAmount.load(t.getCompoundOrEmpty("TargetFluid")), java.util.Map.of(), java.util.Map.of(), ""); task.getEscrowFluids().load(t.getListOrEmpty("FluidEscrow")); task.getIntermediateFluids().load(t.getListOrEmpty("FluidBuffer")); task.setOperations(t.getIntOr("Operations", 0)); for (int j = 0; j < steps.size(); j++) if (statuses.get(j) == CraftingStep.Status.COMPLETED) task.markStepCompleted(steps.get(j).getId());
            // The saved statuses override any status changes made while marking completed steps.
            for (int j = 0; j < steps.size(); j++) steps.get(j).setStatus(statuses.get(j));
            InventoryPersistence.load(t.getListOrEmpty("Escrow"), task.getEscrowInventory(), registries); InventoryPersistence.load(t.getListOrEmpty("Buffer"), task.getIntermediateBuffer(), registries);
            // Cancellation is applied last, after the holdings have loaded.
            if (t.getBooleanOr("Cancelled", false)) task.cancel();
            activeTasks.put(task.getId(), task);
        }
    }
}
