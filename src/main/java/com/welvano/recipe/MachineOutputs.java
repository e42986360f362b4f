/*
 * Describes the outputs a machine pattern may yield and checks observed yields against them. Each
 * product of an EncodedRecipe.Port carries a Rule: guaranteed, rolled per item or per stack, or
 * one outcome of a numbered alternative group. emptyOutcomes gives a group a no-product outcome
 * with its own chance. validate enforces the limits and requires a completion policy when results
 * are random. outcomes lists every combination of one outcome per group added onto the guaranteed
 * products, and unambiguous, accepts and possiblePartial compare those combinations with actual
 * counts; state round-trips through save and load.
 */
package com.welvano.recipe;

import com.welvano.engine.ItemStackKey;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class MachineOutputs {
    public enum Roll { GUARANTEED, PER_ITEM, PER_STACK, ALTERNATIVE }
    public enum Completion { GUARANTEED, ALTERNATIVE, WINDOW }

    /**
     * chance is a probability in (0, 1]. group and outcome number ALTERNATIVE products and must be
     * 0 for every other roll.
     */
    public record Rule(double chance, Roll roll, int group, int outcome, boolean requestable) {
        public static final Rule GUARANTEED = new Rule(1D, Roll.GUARANTEED, 0, 0, true);

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putDouble("Chance", chance);
            t.putString("Roll", roll.name());
            t.putInt("Group", group);
            t.putInt("Outcome", outcome);
            t.putBoolean("Requestable", requestable);
            return t;
        }

        /**
         * A missing or unknown Roll name makes valueOf throw; the fallback rule has a NaN chance,
         * which valid() rejects, so validate reports it.
         */
        public static Rule load(CompoundTag t) {
            try {
                return new Rule(t.getDoubleOr("Chance", 0D),
                        Roll.valueOf(t.getStringOr("Roll", "")),
                        t.getIntOr("Group", 0), t.getIntOr("Outcome", 0),
                        t.getBooleanOr("Requestable", false));
            } catch (IllegalArgumentException e) {
                return new Rule(Double.NaN, Roll.GUARANTEED, 0, 0, false);
            }
        }

        public boolean valid() {
            // Example: an ALTERNATIVE rule with group 2, outcome 5 and chance 0.25 passes, while a
            // GUARANTEED rule with chance 0.5 fails the last test.
            return Double.isFinite(chance) && chance > 0D && chance <= 1D && roll != null
                    && (roll == Roll.ALTERNATIVE
                    ? group >= 1 && group <= 8 && outcome >= 1 && outcome <= 24
                    : group == 0 && outcome == 0)
                    && (roll != Roll.GUARANTEED || chance == 1D);
        }
    }

    public record Key(String node, ItemStackKey item) {}
    /**
     * Identifies one outcome within one alternative group, used as a map key.
     */
    private record Branch(int group, int outcome) {}

    public Completion completion = Completion.GUARANTEED;
    public int windowTicks;
    public int attemptLimit;
    public boolean reviewed = true;
    public String source = "";
    /**
     * Maps group number to the chance that the group yields nothing. As a TreeMap it is saved and
     * enumerated in ascending group order.
     */
    public final Map<Integer, Double> emptyOutcomes = new TreeMap<>();
    /**
     * A non-empty reason is returned by validate before any other check, and it is persisted by
     * save.
     */
    private String invalid = "";

    public void invalidate(String reason) { invalid = reason; }
    /**
     * Goes through save and load, so the copy also carries any invalid reason.
     */
    public MachineOutputs copy() { return load(save()); }
    public boolean stochastic(List<EncodedRecipe.Port> ports) {
        // True when any group can yield nothing or any product is rolled rather than guaranteed.
        return !emptyOutcomes.isEmpty() || ports.stream().flatMap(p -> p.products().stream())
                .anyMatch(r -> r.roll() != Roll.GUARANTEED);
    }

    /**
     * Sums count times chance over every product matching the target across all ports. Example: 2
     * items at 0.5 plus 1 guaranteed give 2.0. The sum is reported only when at least one matching
     * product is requestable, otherwise 0.
     */
    public double yieldOf(List<EncodedRecipe.Port> ports, ItemStack target) {
        double result = 0D;
        boolean requestable = false;
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                Rule r = p.products().get(i);
                ItemStack item = p.items().get(i);
                if (ItemStack.isSameItemSameComponents(item, target)) {
                    result += item.getCount() * r.chance();
                    requestable |= r.requestable();
                }
            }
        return requestable ? result : 0D;
    }

    /**
     * Returns the first failed check's message, or an empty string when all pass.
     */
    public String validate(List<EncodedRecipe.Port> ports) {
        if (!invalid.isEmpty()) return invalid;
        if (!reviewed) return "Review output chances before saving";
        if (ports.isEmpty() || ports.size() > 8 || ports.stream().anyMatch(port -> port.items().size() > 3))
            return "Maximum eight output groups with three products each";
        if (attemptLimit < 0 || attemptLimit > 20_000)
            return "Attempt limit must be between 1 and 20000, or 0 for automatic";
        Map<Branch, Double> branches = new HashMap<>();
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                Rule r = p.products().get(i);
                if (!r.valid() || p.items().get(i).getCount() < 1 || p.items().get(i).getCount() > 64)
                    return "Invalid output chance or quantity";
                if (r.roll() == Roll.ALTERNATIVE) {
                    Branch b = new Branch(r.group(), r.outcome());
                    // The first product seen fixes the outcome's chance; later products of that
                    // outcome must agree within 1e-6.
                    Double old = branches.putIfAbsent(b, r.chance());
                    if (old != null && Math.abs(old - r.chance()) > 0.000001D)
                        return "Products in one outcome must share its chance";
                }
            }
        Map<Integer, Double> totals = new HashMap<>();
        // Each distinct outcome adds its chance to its group once, plus the group's empty outcome.
        // Example: outcomes at 0.3 and 0.5 with an empty outcome at 0.2 total 1.0.
        branches.forEach((branch, chance) -> totals.merge(branch.group(), chance, Double::sum));
        for (Map.Entry<Integer, Double> e : emptyOutcomes.entrySet())
            if (e.getKey() < 1 || e.getKey() > 8 || !Double.isFinite(e.getValue()) || e.getValue() <= 0D || e.getValue() > 1D)
                return "Invalid empty outcome";
            else totals.merge(e.getKey(), e.getValue(), Double::sum);
        if (totals.values().stream().anyMatch(total -> Math.abs(total - 1D) > 0.000001D))
            return "Alternative outcomes in each group must total 100%";
        // outcomes returns an empty list only when the combinations exceed 4096, because the
        // guaranteed base is always present otherwise.
        if (outcomes(ports).isEmpty()) return "Too many combined alternative outcomes (maximum 4096)";
        // A pattern with any fluid output is exempt from needing a requestable product.
        if (ports.stream().allMatch(port -> port.fluids().isEmpty())
                && ports.stream().flatMap(port -> port.products().stream()).noneMatch(Rule::requestable))
            return "At least one product must be requestable";
        if (stochastic(ports)) {
            if (completion == Completion.GUARANTEED) return "Select alternative completion or a completion window";
            // At 20 ticks per second, 20 to 72000 ticks is 1 to 3600 seconds.
            if (completion == Completion.WINDOW && (windowTicks < 20 || windowTicks > 72_000))
                return "Set a completion window from 1 to 3600 seconds";
            if (completion == Completion.ALTERNATIVE) {
                // Alternative completion needs each result to pin down one combination, so
                // independent rolls and empty outcomes are refused here.
                if (!emptyOutcomes.isEmpty() || ports.stream().flatMap(port -> port.products().stream())
                        .anyMatch(product -> product.roll() == Roll.PER_ITEM || product.roll() == Roll.PER_STACK))
                    return "Independent or empty results require a completion window";
                if (!unambiguous(ports)) return "Ambiguous alternative products require a completion window";
            }
        }
        return "";
    }

    /**
     * Gives the largest count each node and item pair can reach in one run. Non-alternative
     * products are summed at full count, and each group adds only the largest count any one of its
     * outcomes gives.
     */
    public Map<Key, Integer> maximum(List<EncodedRecipe.Port> ports) {
        Map<Key, Integer> result = new HashMap<>();
        Map<Branch, Map<Key, Integer>> branches = new HashMap<>();
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                ItemStack item = p.items().get(i);
                Rule r = p.products().get(i);
                Key key = new Key(p.node(), new ItemStackKey(item));
                if (r.roll() == Roll.ALTERNATIVE)
                    branches.computeIfAbsent(new Branch(r.group(), r.outcome()), b -> new HashMap<>())
                            .merge(key, item.getCount(), Integer::sum);
                else result.merge(key, item.getCount(), Integer::sum);
            }
        // Per group, only the largest count among its outcomes can occur
        Map<Integer, Map<Key, Integer>> groups = new HashMap<>();
        // Example: if outcome 1 of group 1 gives 2 of an item and outcome 2 gives 3, the group
        // contributes 3.
        branches.forEach((b, counts) -> counts.forEach((k, n) ->
                groups.computeIfAbsent(b.group(), g -> new HashMap<>()).merge(k, n, Math::max)));
        groups.values().forEach(m -> m.forEach((k, n) -> result.merge(k, n, Integer::sum)));
        return result;
    }

    // Every combination of one outcome per alternative group, added onto the guaranteed products
    private List<Map<Key, Integer>> outcomes(List<EncodedRecipe.Port> ports) {
        Map<Key, Integer> base = new HashMap<>();
        // TreeMaps keep groups and their outcomes in ascending order, so combinations come out in
        // a fixed order.
        TreeMap<Integer, Map<Integer, Map<Key, Integer>>> groups = new TreeMap<>();
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                ItemStack item = p.items().get(i);
                Rule r = p.products().get(i);
                Key key = new Key(p.node(), new ItemStackKey(item));
                if (r.roll() == Roll.ALTERNATIVE)
                    groups.computeIfAbsent(r.group(), g -> new TreeMap<>())
                            .computeIfAbsent(r.outcome(), o -> new HashMap<>())
                            .merge(key, item.getCount(), Integer::sum);
                else if (r.roll() == Roll.GUARANTEED) base.merge(key, item.getCount(), Integer::sum);
            }
        // The empty outcome is stored as outcome 0 with no products; valid alternative outcomes
        // are 1 to 24, so the two never collide.
        emptyOutcomes.forEach((g, chance) -> groups.computeIfAbsent(g, k -> new TreeMap<>()).put(0, Map.of()));
        List<Map<Key, Integer>> possibilities = new ArrayList<>();
        possibilities.add(base);
        for (Map<Integer, Map<Key, Integer>> group : groups.values()) {
            // The long product is checked before expanding. Example: three groups of 16 reach 16 ×
            // 16 × 16 = 4096 and pass, but a fourth group of 2 would give 8192 and return the
            // empty list.
            if ((long) possibilities.size() * group.size() > 4_096L) return List.of();
            List<Map<Key, Integer>> next = new ArrayList<>();
            for (Map<Key, Integer> before : possibilities)
                for (Map<Key, Integer> outcome : group.values()) {
                    // Each combination gets its own map, so merging an outcome never changes the
                    // shared earlier combination.
                    Map<Key, Integer> m = new HashMap<>(before);
                    outcome.forEach((k, n) -> m.merge(k, n, Integer::sum));
                    next.add(m);
                }
            possibilities = next;
        }
        return possibilities;
    }

    private boolean unambiguous(List<EncodedRecipe.Port> ports) {
        List<Map<Key, Integer>> possibilities = outcomes(ports);
        if (possibilities.isEmpty()) return false;
        for (int i = 0; i < possibilities.size(); i++)
            for (int j = 0; j < possibilities.size(); j++)
                if (i != j) {
                    Map<Key, Integer> combination = possibilities.get(i);
                    Map<Key, Integer> other = possibilities.get(j);
                    // Fails when every count in one combination is matched or exceeded by another;
                    // two identical combinations fail in both directions.
                    if (combination.entrySet().stream().allMatch(e -> other.getOrDefault(e.getKey(), 0) >= e.getValue())) return false;
                }
        return true;
    }

    /**
     * Accepts when some combination leaves, for every key, a surplus over its base that the key's
     * optional rolls can produce exactly.
     */
    public boolean accepts(List<EncodedRecipe.Port> ports, Map<Key, Integer> actual) {
        List<Map<Key, Integer>> possibilities = outcomes(ports);
        if (possibilities.isEmpty()) return false;
        Map<Key, List<RuleCount>> optional = new HashMap<>();
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                Rule r = p.products().get(i);
                if (r.roll() == Roll.PER_ITEM || r.roll() == Roll.PER_STACK)
                    optional.computeIfAbsent(new Key(p.node(), new ItemStackKey(p.items().get(i))), k -> new ArrayList<>())
                            .add(new RuleCount(r, p.items().get(i).getCount()));
            }
        for (Map<Key, Integer> base : possibilities) {
            Set<Key> keys = new HashSet<>(actual.keySet());
            keys.addAll(base.keySet());
            keys.addAll(optional.keySet());
            boolean valid = true;
            for (Key k : keys) {
                int extra = actual.getOrDefault(k, 0) - base.getOrDefault(k, 0);
                if (extra < 0) { valid = false; break; }
                // Set of extra counts reachable from the independently rolled products
                BitSet allowed = new BitSet();
                // Bit n means a surplus of n is reachable. A chance-1 rule adds exactly its count,
                // PER_STACK adds 0 or its count, and PER_ITEM adds anything from 0 to its count.
                // Example: PER_ITEM 2, then PER_STACK 3, from {0} gives {0,1,2}, then
                // {0,1,2,3,4,5}.
                allowed.set(0);
                for (RuleCount rc : optional.getOrDefault(k, List.of())) {
                    BitSet next = new BitSet();
                    for (int n = allowed.nextSetBit(0); n >= 0; n = allowed.nextSetBit(n + 1))
                        if (rc.rule.chance() == 1D) next.set(n + rc.count);
                        else if (rc.rule.roll() == Roll.PER_STACK) {
                            next.set(n);
                            next.set(n + rc.count);
                        }
                        else next.set(n, n + rc.count + 1);
                    allowed = next;
                }
                // A key with no optional rules has only bit 0 set, so its actual count must equal
                // the base exactly.
                if (!allowed.get(extra)) { valid = false; break; }
            }
            if (valid) return true;
        }
        return false;
    }

    private record RuleCount(Rule rule, int count) {}
    /**
     * Unlike accepts, shortfalls are allowed: each actual count need only stay within some
     * combination plus the full count of every optional roll. An empty actual map passes whenever
     * a combination exists, and an over-limit pattern never passes.
     */
    public boolean possiblePartial(List<EncodedRecipe.Port> ports, Map<Key, Integer> actual) {
        Map<Key, Integer> optional = new HashMap<>();
        for (EncodedRecipe.Port p : ports)
            for (int i = 0; i < p.items().size(); i++) {
                Rule r = p.products().get(i);
                if (r.roll() == Roll.PER_ITEM || r.roll() == Roll.PER_STACK)
                    optional.merge(new Key(p.node(), new ItemStackKey(p.items().get(i))), p.items().get(i).getCount(), Integer::sum);
            }
        for (Map<Key, Integer> combination : outcomes(ports))
            if (actual.entrySet().stream().allMatch(e -> e.getValue() <= combination.getOrDefault(e.getKey(), 0)
                    + optional.getOrDefault(e.getKey(), 0))) return true;
        return false;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // load marks any other version number as invalid.
        t.putInt("Version", 1);
        t.putString("Completion", completion.name());
        t.putInt("Window", windowTicks);
        t.putInt("Limit", attemptLimit);
        t.putBoolean("Reviewed", reviewed);
        t.putString("Source", source);
        ListTag list = new ListTag();
        emptyOutcomes.forEach((g, chance) -> {
            CompoundTag e = new CompoundTag();
            e.putInt("Group", g);
            e.putDouble("Chance", chance);
            list.add(e);
        });
        t.put("Empty", list);
        if (!invalid.isEmpty()) t.putString("Invalid", invalid);
        return t;
    }

    public static MachineOutputs load(CompoundTag t) {
        MachineOutputs m = new MachineOutputs();
        // An empty tag yields the defaults, including GUARANTEED completion and reviewed set to
        // true.
        if (t.isEmpty()) return m;
        if (t.getIntOr("Version", 0) != 1) m.invalid = "Unsupported saved output definition";
        try { m.completion = Completion.valueOf(t.getStringOr("Completion", "")); }
        catch (IllegalArgumentException e) { m.invalid = "Invalid completion policy"; }
        m.windowTicks = t.getIntOr("Window", 0);
        m.attemptLimit = t.getIntOr("Limit", 0);
        m.reviewed = t.getBooleanOr("Reviewed", false);
        m.source = t.getStringOr("Source", "");
        ListTag list = t.getListOrEmpty("Empty");
        // More than eight entries marks the outputs invalid, yet the first eight are still read; a
        // repeated group keeps its later chance.
        if (list.size() > 8) m.invalid = "Too many empty outcome groups";
        for (int i = 0; i < Math.min(8, list.size()); i++) {
            CompoundTag e = list.getCompoundOrEmpty(i);
            m.emptyOutcomes.put(e.getIntOr("Group", 0), e.getDoubleOr("Chance", 0D));
        }
        // A saved reason replaces any reason set by the checks above.
        if (t.contains("Invalid")) m.invalid = t.getStringOr("Invalid", "");
        return m;
    }
}
