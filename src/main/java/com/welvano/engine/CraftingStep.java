/*
 * Represents one step of a crafting plan, with its UUID dependencies, a status and the worker
 * address it runs on. A machine step can become a demand: instead of a single run, it repeats
 * attempts until the collected count of a target item reaches the required count, bounded by an
 * attempt limit. The usual order is demand(), then prepare() for each attempt, then dispatch() and
 * receive(). saveDemand and loadDemand persist that counter state and flag out-of-range values on
 * load.
 */
package com.welvano.engine;

import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.ProcessingRecipe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class CraftingStep {
    public enum Type { CRAFTING_TABLE, MACHINE_PROCESSING }
    public enum Status { PENDING, READY, DISPATCHED, COMPLETED }

    private final UUID id;
    private final Type type;
    private final ItemStack output;
    private NonNullList<ItemStack> inputs;
    private final ProcessingRecipe machineRecipe;
    private final EncodedRecipe encodedRecipe;
    /**
     * Set by prepare; while present, getEncodedRecipe returns it instead of the pattern given at
     * construction.
     */
    private EncodedRecipe attemptRecipe;
    private ItemStack demand = ItemStack.EMPTY;
    private int required, collected, attempts, finished, limit;
    private UUID receipt;
    private boolean retry;
    private String waiting = "";

    public boolean isDemand() { return !demand.isEmpty(); }
    public ItemStack getDemand() { return demand; }
    public int getRequired() { return required; }
    public int getCollected() { return collected; }
    public int getAttempts() { return attempts; }
    public int getFinished() { return finished; }
    public int getAttemptLimit() { return limit; }
    /**
     * Before a demand's first dispatch, and for any step that is not a demand, the step id serves
     * as the receipt.
     */
    public UUID getReceipt() { return receipt == null ? id : receipt; }
    public boolean needsRetry() { return retry; }
    public String getWaiting() { return waiting; }
    public void setWaiting(String value) { waiting = value; }
    /**
     * Only raises the limit, to a value in the range (limit, 20000]. With limit 30, 30 is refused
     * and 45 is accepted and also clears the waiting message.
     */
    public boolean increaseLimit(int value) {
        if (value <= limit || value > 20000) return false;
        limit = value;
        waiting = "";
        return true;
    }

    /**
     * Unlike increaseLimit, this can lower the limit, but only on demand steps and only within 1
     * to 20000.
     */
    public void setOrderLimit(int value) {
        if (isDemand() && value >= 1 && value <= 20000) limit = value;
    }

    /**
     * Stores a one-count copy of the target for matching and requires a pattern. Example: quantity
     * 10 with mean yield 2 gives an estimate of 5 and a default limit of min(20000, max(1, 15)) =
     * 15. A positive attemptLimit on the pattern outputs replaces that default.
     */
    public void demand(ItemStack target, int quantity) {
        demand = target.copyWithCount(1);
        required = quantity;
        int estimate = (int) Math.ceil(quantity / encodedRecipe.meanYield(target));
        limit = encodedRecipe.getMachineOutputs().attemptLimit > 0
                ? encodedRecipe.getMachineOutputs().attemptLimit : Math.min(20000, Math.max(1, estimate * 3));
    }

    /**
     * The recipe snapshot and copied input stacks fix what this attempt uses. The dependency list
     * is replaced rather than merged, and retry and waiting are reset.
     */
    public void prepare(EncodedRecipe recipe, NonNullList<ItemStack> selected, List<UUID> deps) {
        attemptRecipe = recipe.snapshot();
        inputs = NonNullList.create();
        for (ItemStack s : selected) inputs.add(s.copy());
        dependencies.clear();
        dependencies.addAll(deps);
        retry = false;
        waiting = "";
    }

    /**
     * Only demand steps count attempts; each dispatch replaces the receipt with a new random UUID.
     */
    public void dispatch() {
        if (isDemand()) {
            attempts++;
            receipt = UUID.randomUUID();
        }
        waiting = "";
    }

    /**
     * A step that is not a demand always reports done. For a demand, the count of stacks matching
     * the target by item and components is added. Example: required 10, collected 6, and a
     * matching stack of 5 gives 11, so retry turns false and the call returns true.
     */
    public boolean receive(List<ItemStack> products) {
        if (!isDemand()) return true;
        finished++;
        for (ItemStack item : products) if (ItemStack.isSameItemSameComponents(item, demand)) collected += item.getCount();
        retry = collected < required;
        return !retry;
    }

    /**
     * A step that is not a demand saves an empty tag, which loadDemand treats as nothing to
     * restore. The receipt and attempt recipe are written only when set.
     */
    public CompoundTag saveDemand(HolderLookup.Provider registries) {
        CompoundTag t = new CompoundTag();
        if (!isDemand()) return t;
        t.put("Target", VersionNbt.save(demand, registries));
        t.putInt("Required", required);
        t.putInt("Collected", collected);
        t.putInt("Attempts", attempts);
        t.putInt("Finished", finished);
        t.putInt("Limit", limit);
        t.putBoolean("Retry", retry);
        t.putString("Waiting", waiting);
        if (receipt != null) t.store("Receipt", UUIDUtil.CODEC, receipt);
        if (attemptRecipe != null) t.put("AttemptRecipe", attemptRecipe.save(registries));
        return t;
    }

    /**
     * Missing keys fall back to zero, false or empty. A saved attempt recipe also replaces the
     * inputs with its own. Out-of-range values do not throw: required must be 1 to 9999, finished
     * must not exceed attempts, and limit must be 1 to 20000. A failure only sets the waiting
     * message.
     */
    public void loadDemand(CompoundTag t, HolderLookup.Provider registries) {
        if (t.isEmpty()) return;
        demand = VersionNbt.stack(registries, t.getCompoundOrEmpty("Target"));
        required = t.getIntOr("Required", 0);
        collected = t.getIntOr("Collected", 0);
        attempts = t.getIntOr("Attempts", 0);
        finished = t.getIntOr("Finished", 0);
        limit = t.getIntOr("Limit", 0);
        retry = t.getBooleanOr("Retry", false);
        waiting = t.getStringOr("Waiting", "");
        // An absent receipt stays null, so getReceipt falls back to the step id.
        receipt = t.read("Receipt", UUIDUtil.CODEC).isPresent()
                ? t.read("Receipt", UUIDUtil.CODEC).orElseThrow() : null;
        if (t.contains("AttemptRecipe")) {
            attemptRecipe = EncodedRecipe.load(t.getCompoundOrEmpty("AttemptRecipe"), registries);
            inputs = attemptRecipe.getInputs();
        }
        if (demand.isEmpty() || required < 1 || required > 9999 || collected < 0
                || attempts < 0 || finished < 0 || finished > attempts || limit < 1 || limit > 20000)
            waiting = "Invalid saved demand; cancel this job";
    }
    /**
     * UUIDs of steps this one depends on; addDependency skips duplicates.
     */
    private final List<UUID> dependencies = new ArrayList<>();
    private Status status = Status.PENDING;
    private NetworkAddress worker;

    public NetworkAddress getWorkerAddress() { return worker; }
    public void setWorkerAddress(NetworkAddress address) { worker = address; }
    public BlockPos getWorker() { return worker == null ? null : worker.pos(); }
    /**
     * Keeps only the position; the stored address has a null level.
     */
    public void setWorker(BlockPos pos) { worker = new NetworkAddress(null, pos); }

    public CraftingStep(UUID id, Type type, ItemStack output, NonNullList<ItemStack> inputs, ProcessingRecipe machineRecipe) {
        this(id, type, output, inputs, machineRecipe, null);
    }

    public CraftingStep(UUID id, Type type, ItemStack output, NonNullList<ItemStack> inputs, ProcessingRecipe machineRecipe, EncodedRecipe encodedRecipe) {
        // A null id is replaced with a random one. The stored pattern is the snapshot() result,
        // not the instance passed in.
        this.id = id != null ? id : UUID.randomUUID();
        this.type = type;
        this.output = output;
        this.inputs = inputs;
        this.machineRecipe = machineRecipe;
        this.encodedRecipe = encodedRecipe == null ? null : encodedRecipe.snapshot();
    }

    public static CraftingStep craftingTable(ItemStack output, NonNullList<ItemStack> inputs) {
        return new CraftingStep(UUID.randomUUID(), Type.CRAFTING_TABLE, output, inputs, null, null);
    }

    public static CraftingStep craftingTable(EncodedRecipe recipe, ItemStack output, NonNullList<ItemStack> inputs) {
        return new CraftingStep(UUID.randomUUID(), Type.CRAFTING_TABLE, output, inputs, null, recipe);
    }

    public static CraftingStep machine(ProcessingRecipe recipe, ItemStack output, NonNullList<ItemStack> inputs) {
        return new CraftingStep(UUID.randomUUID(), Type.MACHINE_PROCESSING, output, inputs, recipe, null);
    }

    public static CraftingStep machine(EncodedRecipe recipe, ItemStack output, NonNullList<ItemStack> inputs) {
        return new CraftingStep(UUID.randomUUID(), Type.MACHINE_PROCESSING, output, inputs, null, recipe);
    }

    public UUID getId() { return id; }
    public Type getType() { return type; }
    public ItemStack getOutput() { return output; }
    public NonNullList<ItemStack> getInputs() { return inputs; }
    public ProcessingRecipe getMachineRecipe() { return machineRecipe; }
    /**
     * getPattern always returns the construction-time pattern, while this prefers the current
     * attempt's snapshot.
     */
    public EncodedRecipe getEncodedRecipe() { return attemptRecipe == null ? encodedRecipe : attemptRecipe; }
    public EncodedRecipe getPattern() { return encodedRecipe; }
    public List<UUID> getDependencies() { return dependencies; }
    public void addDependency(UUID dependencyId) { if (!dependencies.contains(dependencyId)) dependencies.add(dependencyId); }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
}
