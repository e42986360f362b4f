/*
 * Tracks how one crafting plan runs. Each step is registered by id in insertion order and starts
 * READY or PENDING depending on its dependencies; markStepCompleted moves PENDING steps to READY
 * once all of their dependencies are recorded as completed. Items and fluids are held in two
 * tiers, intermediate and escrow, and every take method drains the intermediate tier before the
 * escrow tier. Cancelling empties the ready list, and the task then counts as done once no step is
 * still DISPATCHED.
 */
package com.welvano.engine;

import com.welvano.fluid.FluidBuffer;
import com.welvano.fluid.FluidKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class CraftingTask
{
    public FluidBuffer getEscrowFluids() { return escrowFluids; }
    public FluidBuffer getIntermediateFluids() { return intermediateFluids; }
    /**
     * Any shortfall from the intermediate buffer is requested from escrow, and the sum of both
     * takes is returned. For example, asking for 1000 when the intermediate buffer holds 300 takes
     * those 300 and then asks escrow for 700.
     */
    public long takeFluid(FluidKey key, long amount) { long n = intermediateFluids.take(key, amount); return n + escrowFluids.take(key, amount - n); }
    /**
     * Counts from both buffers are added per key. An empty map gives true, because allMatch holds
     * on an empty stream.
     */
    public boolean hasFluids(java.util.Map<FluidKey, Long> need) { return need.entrySet().stream().allMatch(e -> escrowFluids.count(e.getKey()) + intermediateFluids.count(e.getKey()) >= e.getValue()); }
    private final UUID id;
    private final CraftingPlan plan;
    private final Map<UUID, CraftingStep> stepMap = new LinkedHashMap<>();
    private final Set<UUID> completedSteps = new HashSet<>();

    private final NonNullList<ItemStack> escrowInventory = NonNullList.create();

    private final NonNullList<ItemStack> intermediateBuffer = NonNullList.create();
    private final FluidBuffer escrowFluids = new FluidBuffer();
    private final FluidBuffer intermediateFluids = new FluidBuffer();

    private boolean cancelled = false;
    private int operations;

    public int getOperations() { return operations; }

    public void setOperations(int value) { operations = value; }
    /**
     * Refuses without incrementing once the counter reaches 20000. Starting from zero, this allows
     * exactly 20000 successful charges; setOperations can restore or reset the counter.
     */
    public boolean chargeOperation() { if (operations >= 20000) return false; operations++; return true; }
    public void addSteps(List<CraftingStep> children) {
        // Unlike the constructor, status here checks dependencies against completions already
        // recorded. This matters because markStepCompleted only promotes steps that exist when a
        // completion happens, so a late-added child whose dependencies are already done would
        // otherwise stay PENDING forever.
        for (CraftingStep step : children) { plan.getSteps().add(step); stepMap.put(step.getId(), step); step.setStatus(step.getDependencies().stream().allMatch(completedSteps::contains) ? CraftingStep.Status.READY : CraftingStep.Status.PENDING); }
    }
    /**
     * prepare replaces the step's recipe, inputs and dependencies with the leaf's. Status is then
     * recomputed, so the step drops back to PENDING if any of its new dependencies is unfinished.
     */
    public void prepareDemand(CraftingStep step, CraftingStep leaf, List<CraftingStep> children) {
        addSteps(children);
        step.prepare(leaf.getEncodedRecipe(), leaf.getInputs(), leaf.getDependencies());
        step.setStatus(step.getDependencies().stream().allMatch(completedSteps::contains) ? CraftingStep.Status.READY : CraftingStep.Status.PENDING);
    }

    public CraftingTask(UUID id, CraftingPlan plan) {
        // A null id is replaced with a random UUID.
        this.id = id != null ? id : UUID.randomUUID();
        this.plan = plan;
        for (CraftingStep step : plan.getSteps()) {
            stepMap.put(step.getId(), step);
            if (step.getDependencies().isEmpty()) {
                step.setStatus(CraftingStep.Status.READY);
            } else {
                step.setStatus(CraftingStep.Status.PENDING);
            }
        }
    }

    public NonNullList<ItemStack> getEscrowInventory() { return escrowInventory; }
    public NonNullList<ItemStack> getIntermediateBuffer() { return intermediateBuffer; }

    public synchronized ItemStack takeItem(ItemStack target, int count) {
        if (target.isEmpty() || count <= 0) return ItemStack.EMPTY;
        // The result starts as a zero-count copy of the target, so it carries the target's item
        // and components, and it grows as matching stacks are drained. For example, a request for
        // 10 with 4 in the intermediate buffer and 16 in escrow removes the emptied intermediate
        // stack and leaves 10 in escrow. If too little is held, the result is smaller than count.
        ItemStack result = target.copyWithCount(0);
        for (List<ItemStack> inventory : List.of(intermediateBuffer, escrowInventory)) {
            Iterator<ItemStack> it = inventory.iterator();
            while (it.hasNext() && result.getCount() < count) {
                ItemStack stack = it.next();
                if (ItemStack.isSameItemSameComponents(stack, target)) {
                    int n = Math.min(count - result.getCount(), stack.getCount()); result.grow(n); stack.shrink(n);
                    if (stack.isEmpty()) it.remove();
                }
            }
        }
        return result;
    }

    public synchronized void depositIntermediate(ItemStack stack) {
        if (stack.isEmpty()) return;
        // The caller's stack is copied so that it is left unchanged.
        ItemStack remaining = stack.copy();
        for (ItemStack existing : intermediateBuffer) {
            // Matching stacks are topped up to their max stack size; Math.max keeps an over-full
            // stack from yielding a negative amount.
            if (ItemStack.isSameItemSameComponents(existing, remaining)) { int n = Math.min(remaining.getCount(), Math.max(0, existing.getMaxStackSize() - existing.getCount())); existing.grow(n); remaining.shrink(n); }
        }
        while (!remaining.isEmpty()) intermediateBuffer.add(remaining.split(remaining.getMaxStackSize()));
    }
    public UUID getId() { return id; }

    public CraftingPlan getPlan() { return plan; }

    public boolean isCancelled() { return cancelled; }

    public void cancel() { this.cancelled = true; }

    public boolean isDone()
    {
        // A task with no steps is done at once. A cancelled task waits only until no step is
        // DISPATCHED.
        return completedSteps.size() >= stepMap.size() || cancelled && stepMap.values().stream().noneMatch(s -> s.getStatus() == CraftingStep.Status.DISPATCHED);
    }

    public List<CraftingStep> getReadySteps()
    {
        List<CraftingStep> ready = new ArrayList<>();
        if (cancelled) return ready;
        for (CraftingStep step : stepMap.values()) {
            if (step.getStatus() == CraftingStep.Status.READY) {
                ready.add(step);
            }
        }
        return ready;
    }

    public void markStepCompleted(UUID stepId)
    {
        CraftingStep step = stepMap.get(stepId);
        // Unknown ids are ignored.
        if (step == null) return;
        step.setStatus(CraftingStep.Status.COMPLETED);
        completedSteps.add(stepId);

        // Every PENDING step is rescanned. A dependency id that is never completed keeps its step
        // PENDING.
        for (CraftingStep other : stepMap.values()) {
            if (other.getStatus() == CraftingStep.Status.PENDING) {
                boolean allDone = true;
                for (UUID depId : other.getDependencies()) {
                    if (!completedSteps.contains(depId)) {
                        allDone = false;
                        break;
                    }
                }
                if (allDone) {
                    other.setStatus(CraftingStep.Status.READY);
                }
            }
        }
    }

    public float getProgress()
    {
        if (stepMap.isEmpty()) return 1.0F;
        // If a demand step asks for the plan's target item, progress is its collected amount over
        // its required amount, capped at 1; for example, 48 of 64 gives 0.75. Otherwise progress
        // is the fraction of steps completed.
        CraftingStep root = plan.getSteps().stream().filter(s -> s.isDemand() && ItemStack.isSameItemSameComponents(s.getDemand(), plan.getTargetItem())).findFirst().orElse(null);
        if (root != null) return Math.min(1.0F, (float) root.getCollected() / root.getRequired());
        return (float) completedSteps.size() / stepMap.size();
    }
}
