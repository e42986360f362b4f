/*
 * Turns an order for an item or a fluid into a crafting plan: a list of steps, each linked to the
 * ids of the steps whose output it consumes, plus totals drawn from existing stock and totals that
 * cannot be covered. consume and consumeFluid draw from per-key queues of lots, which are seeded
 * on first touch from a snapshot or the live network. For any shortfall they call produce or
 * produceFluid, which pick the first matching recipe, recurse into its inputs and queue the new
 * outputs. All calculation state lives in fields that each public calculate method clears first,
 * so an instance runs one calculation at a time. Recipes with alternative inputs are resolved by
 * backtracking searches, one of which checkpoints and restores that shared state.
 */
package com.welvano.engine;

import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;
import com.welvano.platform.PlatformFluidAccess;
import com.welvano.recipe.CraftingValidation;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.IngredientMatching;
import com.welvano.recipe.ProcessingRecipe;
import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.StoredItemStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CraftingDAGCalculator {
    private final IInventoryAccess access;
    private final Level level;
    private final List<EncodedRecipe> recipes = new ArrayList<>();
    /**
     * When non-null, item counts come only from this map and the inventory tracker is not queried
     * for them.
     */
    private final Map<ItemStackKey, Long> snapshot;
    /**
     * A FIFO queue of lots per item; the stock lot is created first when a key is seeded, so
     * existing stock is drawn before planned output.
     */
    private final Map<ItemStackKey, Deque<Lot>> stock = new HashMap<>();
    /**
     * Units of each item drawn from existing stock, kept in first-use order.
     */
    private final Map<ItemStackKey, Long> raw = new LinkedHashMap<>();
    /**
     * Units that neither stock nor recipes could cover, including refused orders, yields of failed
     * runs and requests cut off by the caps.
     */
    private final Map<ItemStackKey, Long> missing = new LinkedHashMap<>();
    /**
     * Steps in creation order; a step is appended only after the inputs it depends on were
     * consumed, so its producers already precede it.
     */
    private final List<CraftingStep> steps = new ArrayList<>();
    /**
     * Candidate tries across every backtracking search of one calculation; past 250,000 the
     * searches report failure.
     */
    private int matchingAttempts;
    private BlockPos fluidRoot;
    private Level fluidLevel;
    private Map<FluidKey, Long> fluidSnapshot;
    private final Map<FluidKey, Deque<Lot>> fluidStock=new HashMap<>();
    private final Map<FluidKey,Long> rawFluids=new LinkedHashMap<>();
    private final Map<FluidKey,Long> missingFluids=new LinkedHashMap<>();
    /**
     * Fluids currently being produced, used to refuse cycles; its size counts together with
     * visiting towards the shared depth cap of 128.
     */
    private final Set<FluidKey> visitingFluids=new HashSet<>();
    /**
     * Empty means no problem; each newly found problem overwrites the previous text.
     */
    private String fluidProblem="";

    /**
     * Runs only in live mode (no snapshot) with level, access and tracker all present; it asks the
     * tracker for the level's change tracker and discards the result before any counts are read.
     */
    private void refreshItems() { if (level != null && snapshot == null && access != null && access.tracker() != null) access.tracker().getChangeTracker(level); }

    /**
     * Builder setters, read during the next calculation; this form reuses the item level, while
     * the address form takes both position and level from the address.
     */
    public CraftingDAGCalculator withFluids(BlockPos root){fluidRoot=root;fluidLevel=level;return this;}
    public CraftingDAGCalculator withFluids(NetworkAddress root){fluidRoot=root.pos();fluidLevel=root.level(level);return this;}
    public CraftingDAGCalculator withFluidSnapshot(Map<FluidKey,Long> snapshot){fluidSnapshot=snapshot;return this;}

    /**
     * Clears fluid state only; callers clear the item maps themselves.
     */
    private void resetFluids(){fluidStock.clear();rawFluids.clear();missingFluids.clear();visitingFluids.clear();fluidProblem="";}

    private CraftingPlan fluidPlan(CraftingPlan plan,FluidAmount target){
        // In live mode each raw fluid total is checked once more against the network, and any part
        // it cannot supply is added to missing; for example 3,000 used but 2,000 reported adds
        // 1,000. addExact throws on long overflow instead of wrapping.
        if(fluidSnapshot==null&&fluidRoot!=null)for(var e:rawFluids.entrySet()){long got=PlatformFluidAccess.INSTANCE.extractNetwork(fluidLevel,fluidRoot,e.getKey(),e.getValue(),true);if(got<e.getValue())missingFluids.merge(e.getKey(),e.getValue()-got,Math::addExact);}
        return plan.fluids(target,rawFluids,missingFluids,fluidProblem);
    }

    /**
     * On first touch a key gets one stock lot, taken from the snapshot, from what the network
     * reports for up to MAX_RECIPE_AMOUNT, or nothing when neither is set.
     */
    private Deque<Lot> fluidLots(FluidKey key){return fluidStock.computeIfAbsent(key,k->{long q=fluidSnapshot!=null?fluidSnapshot.getOrDefault(k,0L):fluidRoot!=null?PlatformFluidAccess.INSTANCE.extractNetwork(fluidLevel,fluidRoot,k,FluidAmount.MAX_RECIPE_AMOUNT,true):0;var lots=new ArrayDeque<Lot>();if(q>0)lots.add(new Lot(q,null));return lots;});}

    /**
     * Draws lots front to back after producing any shortfall; stock draws add to rawFluids and
     * producer ids go into the returned set. Any amount still left when the queue runs dry was
     * already recorded as missing by produceFluid.
     */
    private Set<UUID> consumeFluid(FluidAmount fluid){
        var deps=new LinkedHashSet<UUID>();
        var queue=fluidLots(fluid.key());
        long available=queue.stream().mapToLong(l->l.count).sum();
        if(available<fluid.amount())produceFluid(fluid.key(),fluid.amount()-available,null);
        // Fetched again because a restore inside the nested production replaces the map's queues
        // with copies, leaving the earlier reference stale.
        queue=fluidLots(fluid.key());
        long left=fluid.amount();
        while(left>0&&!queue.isEmpty()){
            var lot=queue.peek();
            long n=Math.min(left,lot.count);
            if(lot.producer==null)rawFluids.merge(fluid.key(),n,Math::addExact);else deps.add(lot.producer);
            left-=n;lot.count-=n;if(lot.count==0)queue.remove();
        }
        return deps;
    }

    /**
     * In live mode, a platform integration problem or an absent network root is recorded first;
     * then each input and output fluid is checked for an unusable key and, in live mode only, an
     * amount the platform cannot represent. The last match found is the one reported.
     */
    private void checkFluidRecipe(EncodedRecipe recipe){
        if(!recipe.hasFluids())return;
        if(fluidSnapshot==null){
            String integrationProblem=PlatformFluidAccess.INSTANCE.problem();
            if(!integrationProblem.isEmpty())fluidProblem=integrationProblem;
            if(fluidProblem.isEmpty()&&fluidRoot==null)fluidProblem="Missing fluid network root";
        }
        if(level!=null)for(var f:Stream.concat(recipe.getFluidInputs().stream(),recipe.getFluidOutputs().stream()).toList()){if(!f.key().usable(level.registryAccess()))fluidProblem="Unknown fluid or component: "+f.key().name();if(fluidSnapshot==null&&!PlatformFluidAccess.INSTANCE.representable(f.amount()))fluidProblem="Fluid quantity is not representable on this loader";}
    }

    /**
     * Resets all state as calculate does; a quantity outside 1 to MAX_RECIPE_AMOUNT becomes
     * problem text rather than a production. The plan has an empty item target of count 1 and
     * carries the fluid target.
     */
    public CraftingPlan calculateFluid(FluidKey target,long amount,UUID selectedRecipe){refreshItems();stock.clear();raw.clear();missing.clear();steps.clear();visiting.clear();matchingAttempts=0;resetFluids();if(amount<=0||amount>FluidAmount.MAX_RECIPE_AMOUNT)fluidProblem="Fluid order quantity out of bounds";else produceFluid(target,amount,selectedRecipe);return fluidPlan(new CraftingPlan(ItemStack.EMPTY,1,new LinkedHashMap<>(raw),new LinkedHashMap<>(missing),new ArrayList<>(steps)),new FluidAmount(target,amount));}

    private void produceFluid(FluidKey target,long amount,UUID selectedRecipe){
        // Takes the first recipe in list order with a positive yield of the target, limited to the
        // selected id when one is given.
        var recipe=recipes.stream().filter(r->r.fluidYield(target)>0&&(selectedRecipe==null||r.getId().equals(selectedRecipe))).findFirst().orElse(null);
        if(recipe==null||visitingFluids.contains(target)||visitingFluids.size()+visiting.size()>=128||steps.size()>=20000){missingFluids.merge(target,amount,Math::addExact);return;}
        // Checked before the target joins visitingFluids, so this early return needs no removal.
        if(!recipe.outputProblem().isEmpty()){fluidProblem=recipe.outputProblem();missingFluids.merge(target,amount,Math::addExact);return;}
        checkFluidRecipe(recipe);
        visitingFluids.add(target);
        // Runs round up: 2,500 with a yield of 1,000 gives 1 + 2,499/1,000 = 3 runs, and the extra
        // 500 stays queued for later consumers.
        long yield=recipe.fluidYield(target);long runs=1+(amount-1)/yield;
        if(runs>20000-steps.size()){missingFluids.merge(target,amount,Math::addExact);visitingFluids.remove(target);return;}
        // As for items: the target fluid made here joins its stock only when this production ends.
        List<Lot> made=new ArrayList<>();
        for(long run=0;run<runs;run++){
            // Nested productions may have used up the step budget; the whole amount is then
            // recorded as missing, while runs already planned stay.
            if(steps.size()>=20000){missingFluids.merge(target,amount,Math::addExact);break;}
            NonNullList<ItemStack> inputs=NonNullList.withSize(recipe.getInputs().size(),ItemStack.EMPTY);
            var deps=new LinkedHashSet<UUID>();
            boolean flexible=recipe.getInputRules().stream().anyMatch(r->!r.isEmpty());
            // Flexible fluid recipes go straight to the consuming search; a failed run adds one
            // run's yield to missing and the loop moves on.
            if(flexible){if(!chooseInputs(recipe,IngredientMatching.alternatives(level,recipe),inputs,deps,0)){missingFluids.merge(target,yield,Math::addExact);continue;}}
            else for(int i=0;i<inputs.size();i++){ItemStack in=recipe.getInputs().get(i);inputs.set(i,in.copy());if(!in.isEmpty())deps.addAll(consume(in,in.getCount()));}
            for(var f:recipe.getFluidInputs())deps.addAll(consumeFluid(f));
            var operation=flexible?recipe.withResolvedInputs(inputs):recipe;
            var step=CraftingStep.machine(operation,recipe.getOutput().copy(),inputs);
            deps.forEach(step::addDependency);
            steps.add(step);
            for(ItemStack item:recipe.getOutputs())lots(item).add(new Lot(item.getCount(),step.getId()));
            // Only the target fluid is held back in made; other fluid outputs and all item outputs
            // join stock at once and can feed later runs.
            for(var f:recipe.getFluidOutputs())(f.key().equals(target)?made:fluidLots(f.key())).add(new Lot(f.amount(),step.getId()));
        }
        fluidLots(target).addAll(made);
        visitingFluids.remove(target);
    }

    /**
     * Items currently being produced; meeting one again means a recipe loop, and that request goes
     * to missing.
     */
    private final Set<ItemStackKey> visiting = new HashSet<>();

    /**
     * count shrinks as draws take from it; a null producer marks existing stock counted in raw,
     * otherwise it holds the id of the step that makes the lot.
     */
    private static class Lot { long count; final UUID producer; Lot(long count, UUID producer) { this.count = count; this.producer = producer; } }

    public CraftingDAGCalculator(Level level, IInventoryAccess access, List<EncodedRecipe> encoded, List<ProcessingRecipe> legacy) {
        this(level, access, encoded, legacy, null);
    }
    public CraftingDAGCalculator(Level level, IInventoryAccess access, List<ProcessingRecipe> legacy) { this(level, access, List.of(), legacy); }

    /**
     * Encoded recipes are listed before converted legacy ones and lookups take the first match, so
     * an encoded recipe wins when both make the same output; legacy recipes with no outputs are
     * skipped.
     */
    public CraftingDAGCalculator(Level level, IInventoryAccess access, List<EncodedRecipe> encoded, List<ProcessingRecipe> legacy, Map<ItemStackKey, Long> snapshot) {
        this.level = level;
        this.access = access;
        this.snapshot = snapshot;
        if (encoded != null) recipes.addAll(encoded);
        if (legacy != null) {
            for (ProcessingRecipe r : legacy) if (!r.getOutputs().isEmpty())
                recipes.add(EncodedRecipe.machine(r.getId(), r.getName(), r.getInputNodeName(), r.getOutputNodeName(), r.getInputs(), r.getOutputs()));
        }
    }

    public CraftingPlan calculate(ItemStack target, int amount) { return calculate(target, amount, null); }

    public CraftingPlan calculate(ItemStack target, int amount, UUID selectedRecipe) {
        refreshItems();
        stock.clear(); raw.clear(); missing.clear(); steps.clear(); visiting.clear(); matchingAttempts = 0; resetFluids();
        // An empty target or an amount outside 1 to 9,999 records one unit of the target as
        // missing and plans nothing.
        if (target.isEmpty() || amount < 1 || amount > 9999) missing.put(new ItemStackKey(target), 1L);
        else produce(target, amount, selectedRecipe);
        return fluidPlan(new CraftingPlan(target.copy(), amount, new LinkedHashMap<>(raw), new LinkedHashMap<>(missing), new ArrayList<>(steps)),null);
    }

    /**
     * Plans one run of the given recipe as a single leaf step for one unit of the target. The
     * target is put in visiting first, so producing inputs cannot loop back into it. If no
     * flexible input choice works, the target is marked missing, but the leaf step is still added.
     */
    public CraftingPlan calculateAttempt(EncodedRecipe recipe, ItemStack target) {
        refreshItems();
        stock.clear(); raw.clear(); missing.clear(); steps.clear(); visiting.clear(); matchingAttempts = 0; resetFluids();
        visiting.add(new ItemStackKey(target));
        NonNullList<ItemStack> inputs = NonNullList.withSize(recipe.getInputs().size(), ItemStack.EMPTY);
        var deps = new LinkedHashSet<UUID>();
        if (recipe.getInputRules().stream().anyMatch(r -> !r.isEmpty())) {
            if (!chooseInputs(recipe, IngredientMatching.alternatives(level, recipe), inputs, deps, 0)) missing.put(new ItemStackKey(target), 1L);
        } else for (int i = 0; i < inputs.size(); i++) {
            ItemStack in = recipe.getInputs().get(i); inputs.set(i, in.copy()); if (!in.isEmpty()) deps.addAll(consume(in, in.getCount()));
        }
        checkFluidRecipe(recipe);
        for(var f:recipe.getFluidInputs())deps.addAll(consumeFluid(f));
        var leaf = CraftingStep.machine(recipe.withResolvedInputs(inputs), target.copyWithCount(1), inputs);
        deps.forEach(leaf::addDependency); steps.add(leaf);
        return fluidPlan(new CraftingPlan(target.copyWithCount(1), 1, new LinkedHashMap<>(raw), new LinkedHashMap<>(missing), new ArrayList<>(steps)),null);
    }

    private Deque<Lot> lots(ItemStack item) {
        return stock.computeIfAbsent(new ItemStackKey(item), k -> {
            // With no access or tracker the count is zero; otherwise the tracker counts a
            // single-unit StoredItemStack for the item.
            long count = snapshot != null ? snapshot.getOrDefault(k, 0L) :
                    access == null || access.tracker() == null ? 0 : access.tracker().countItems(new StoredItemStack(item, 1));
            var result = new ArrayDeque<Lot>();
            if (count > 0) result.add(new Lot(count, null));
            return result;
        });
    }

    /**
     * For example, with 3 in stock and 5 needed from a recipe yielding 4, produce makes 2 through
     * one run that queues 4; the loop takes 3 from stock into raw, then 2 from that step's lot as
     * a dependency, leaving 2 queued.
     */
    private Set<UUID> consume(ItemStack item, int amount) {
        Set<UUID> deps = new LinkedHashSet<>();
        long available = lots(item).stream().mapToLong(l -> l.count).sum();
        if (available < amount) produce(item, amount - available);
        long left = amount;
        // Read after production for the same reason as in consumeFluid: a nested restore may have
        // swapped the queue.
        var queue = lots(item);
        while (left > 0 && !queue.isEmpty()) {
            Lot lot = queue.peek();
            long n = Math.min(left, lot.count);
            if (lot.producer == null) raw.merge(new ItemStackKey(item), n, Long::sum);
            else deps.add(lot.producer);
            left -= n; lot.count -= n; if (lot.count == 0) queue.remove();
        }
        return deps;
    }

    private void produce(ItemStack item, long amount) { produce(item, amount, null); }

    private void produce(ItemStack item, long amount, UUID selectedRecipe) {
        var key = new ItemStackKey(item);
        EncodedRecipe recipe = recipes.stream().filter(r -> r.producesOutput(item) && (selectedRecipe == null || r.getId().equals(selectedRecipe))).findFirst().orElse(null);
        // Any one of these stops production: no recipe, a loop on this item, depth 128 or the
        // 20,000-step budget.
        if (recipe == null || visiting.contains(key) || visiting.size() >= 128 || steps.size() >= 20000) {
            missing.merge(key, amount, Long::sum); return;
        }
        visiting.add(key);
        // Runs before the output check, so fluid problems are recorded even when that check stops
        // production.
        checkFluidRecipe(recipe);
        if (!recipe.outputProblem().isEmpty()) { missing.merge(key, amount, Long::sum); visiting.remove(key); return; }
        // Sums every output with the same item and components, so a recipe listing the item twice
        // counts both.
        int yield = recipe.getOutputs().stream().filter(s -> ItemStack.isSameItemSameComponents(s, item)).mapToInt(ItemStack::getCount).sum();
        if (yield <= 0) {
            missing.merge(key, amount, Long::sum); visiting.remove(key); return;
        }
        // Deterministic recipes round up: 10 with a yield of 4 gives (10 + 3) / 4 = 3 runs making
        // 12, with the extra 2 left queued. A stochastic recipe plans a single step carrying the
        // whole demand.
        long runs = recipe.isStochastic() ? 1 : (amount + yield - 1) / yield;
        // Stochastic orders are refused above 9,999, or when amount divided by the mean yield,
        // rounded up, exceeds 20,000 expected runs.
        if (recipe.isStochastic() && (amount > 9999
                || Math.ceil(amount / recipe.meanYield(item)) > 20000)) {
            missing.merge(key, amount, Long::sum); visiting.remove(key); return;
        }
        if (runs > 20000 - steps.size()) {
            missing.merge(key, amount, Long::sum); visiting.remove(key); return;
        }
        // Units of item made here join its stock only when this production ends, so its later runs cannot draw them back in.
        List<Lot> made = new ArrayList<>();
        for (long run = 0; run < runs; run++) {
            if (steps.size() >= 20000) {
                missing.merge(key, amount, Long::sum); break;
            }
            NonNullList<ItemStack> inputs = NonNullList.withSize(recipe.getInputs().size(), ItemStack.EMPTY);
            Set<UUID> deps = new LinkedHashSet<>();
            boolean flexible = recipe.getInputRules().stream().anyMatch(rule -> !rule.isEmpty());
            if (flexible) {
                var options = IngredientMatching.alternatives(level, recipe);
                // Stock already queued is tried first without starting any production; only when
                // no combination fits does chooseInputs allow production.
                if (chooseAvailable(recipe, options, inputs, new HashMap<>(), 0)) { for (ItemStack in : inputs) if (!in.isEmpty()) deps.addAll(consume(in, in.getCount())); }
                else if (!chooseInputs(recipe, options, inputs, deps, 0)) { missing.merge(key, (long)yield, Long::sum); continue; }
            } else for (int i = 0; i < recipe.getInputs().size(); i++) {
                ItemStack in = recipe.getInputs().get(i); inputs.set(i, in.copy()); if (!in.isEmpty()) deps.addAll(consume(in, in.getCount()));
            }
            for(var f:recipe.getFluidInputs())deps.addAll(consumeFluid(f));
            var operation=flexible?recipe.withResolvedInputs(inputs):recipe;
            var step = recipe.isMachine() ? CraftingStep.machine(operation, recipe.getOutput().copy(), inputs) : CraftingStep.craftingTable(operation, recipe.getOutput().copy(), inputs);
            if (recipe.isStochastic()) {
                // The stochastic step is rebuilt as a machine step with output count 1, given the
                // full demand, and prepared with the resolved operation, inputs and dependency
                // ids.
                step = CraftingStep.machine(recipe, item.copyWithCount(1), inputs);
                step.demand(item, (int)amount);
                step.prepare(operation, inputs, List.copyOf(deps));
            }
            deps.forEach(step::addDependency);
            steps.add(step);
            // The whole demand is queued at once as made by this single step.
            if (recipe.isStochastic()) lots(item).add(new Lot(amount, step.getId()));
            else {
                // Outputs of the target item wait in made; byproducts join stock at once and may
                // feed later runs.
                for (ItemStack output : recipe.getOutputs()) (key.equals(new ItemStackKey(output)) ? made : lots(output)).add(new Lot(output.getCount(), step.getId()));
                for(var f:recipe.getFluidOutputs())fluidLots(f.key()).add(new Lot(f.amount(),step.getId()));
            }
        }
        lots(item).addAll(made);
        visiting.remove(key);
    }

    /**
     * Picks one alternative per slot that stock already queued can cover, without consuming
     * anything. reserved holds units claimed by earlier slots: with 3 of one item queued and two
     * slots needing 2 each, the second slot sees 3 - 2 = 1 and must take another alternative.
     */
    private boolean chooseAvailable(EncodedRecipe recipe, List<List<ItemStack>> options, NonNullList<ItemStack> chosen, Map<ItemStackKey, Long> reserved, int slot) {
        // After the last slot, a crafting-table recipe must also resolve for the chosen grid.
        if (slot == options.size()) return !recipe.isCraftingTable() || CraftingValidation.resolve(level, chosen, recipe) != null;
        if (recipe.getInputs().get(slot).isEmpty()) { chosen.set(slot, ItemStack.EMPTY); return chooseAvailable(recipe, options, chosen, reserved, slot + 1); }
        for (ItemStack candidate : options.get(slot)) {
            var key = new ItemStackKey(candidate); long used = reserved.getOrDefault(key, 0L);
            if (lots(candidate).stream().mapToLong(l -> l.count).sum() - used < candidate.getCount()) continue;
            // Only candidates that pass the stock test count against the budget.
            if (++matchingAttempts > 250_000) return false;
            chosen.set(slot, candidate.copy()); reserved.put(key, used + candidate.getCount());
            if (chooseAvailable(recipe, options, chosen, reserved, slot + 1)) return true;
            // Releases this candidate's reservation before the next alternative is tried.
            reserved.put(key, used);
        }
        return false;
    }

    /**
     * Holds everything a tried candidate can change; the visiting sets and the attempt counter are
     * left out and keep their values across a restore.
     */
    private record PlanState(Map<ItemStackKey, Deque<Lot>> stock, Map<ItemStackKey, Long> raw,
            Map<ItemStackKey, Long> missing, List<CraftingStep> steps,
            Map<FluidKey,Deque<Lot>> fluidStock,Map<FluidKey,Long> rawFluids,Map<FluidKey,Long> missingFluids,String fluidProblem) {}

    private PlanState checkpoint() {
        var copy = new HashMap<ItemStackKey, Deque<Lot>>();
        // Each lot is copied because draws change count in place, which would otherwise alter the
        // saved state.
        stock.forEach((key, lots) -> { var queue = new ArrayDeque<Lot>(); lots.forEach(lot -> queue.add(new Lot(lot.count, lot.producer))); copy.put(key, queue); });
        var fluids=new HashMap<FluidKey,Deque<Lot>>();
        fluidStock.forEach((key,lots)->{var queue=new ArrayDeque<Lot>();lots.forEach(lot->queue.add(new Lot(lot.count,lot.producer)));fluids.put(key,queue);});
        return new PlanState(copy, new LinkedHashMap<>(raw), new LinkedHashMap<>(missing), new ArrayList<>(steps),fluids,new LinkedHashMap<>(rawFluids),new LinkedHashMap<>(missingFluids),fluidProblem);
    }

    /**
     * The checkpoint's own queues go into the maps, so the queues used after a restore are those
     * copies.
     */
    private void restore(PlanState before) {
        stock.clear(); stock.putAll(before.stock);
        raw.clear(); raw.putAll(before.raw); missing.clear(); missing.putAll(before.missing);
        steps.clear(); steps.addAll(before.steps);
        fluidStock.clear();fluidStock.putAll(before.fluidStock);rawFluids.clear();rawFluids.putAll(before.rawFluids);missingFluids.clear();missingFluids.putAll(before.missingFluids);fluidProblem=before.fluidProblem;
    }

    /**
     * Tries candidates by actually consuming them, which may start production. A candidate is kept
     * only if consuming it added nothing to missing items or fluids and left fluidProblem
     * unchanged, and the remaining slots then succeed; otherwise its effects are rolled back.
     */
    private boolean chooseInputs(EncodedRecipe recipe, List<List<ItemStack>> options, NonNullList<ItemStack> chosen, Set<UUID> dependencies, int slot) {
        if (slot == options.size()) return !recipe.isCraftingTable() || CraftingValidation.resolve(level, chosen, recipe) != null;
        if (recipe.getInputs().get(slot).isEmpty()) { chosen.set(slot, ItemStack.EMPTY); return chooseInputs(recipe, options, chosen, dependencies, slot + 1); }
        var candidates = new ArrayList<ItemStack>(options.get(slot));
        // Orders candidates as covered by current stock (0), made by some recipe (1), or neither
        // (2), with ties broken by registry id for a stable order.
        candidates.sort(Comparator.comparingInt((ItemStack item) -> lots(item).stream().mapToLong(l -> l.count).sum() >= item.getCount() ? 0 :
                recipes.stream().anyMatch(r -> r.producesOutput(item)) ? 1 : 2).thenComparing(item -> BuiltInRegistries.ITEM.getKey(item.getItem()).toString()));
        for (ItemStack candidate : candidates) {
            if (++matchingAttempts > 250_000) return false;
            var before = checkpoint();
            var previousDeps = new LinkedHashSet<>(dependencies);
            dependencies.addAll(consume(candidate, candidate.getCount()));
            chosen.set(slot, candidate.copy());
            if (missing.equals(before.missing()) && missingFluids.equals(before.missingFluids())
                    && fluidProblem.equals(before.fluidProblem())
                    && chooseInputs(recipe, options, chosen, dependencies, slot + 1)) return true;
            // Also runs when a later slot failed, so this slot's consumption and dependencies are
            // rolled back before the next candidate.
            restore(before); dependencies.clear(); dependencies.addAll(previousDeps);
        }
        return false;
    }
}
