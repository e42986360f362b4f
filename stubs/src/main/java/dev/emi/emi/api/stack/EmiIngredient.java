// Stand-in for EMI's EmiIngredient: alternatives for one slot, with an amount.
package dev.emi.emi.api.stack;

import java.util.List;

public class EmiIngredient {
    private final List<EmiStack> stacks; private final long amount;
    EmiIngredient(List<EmiStack> stacks, long amount) { this.stacks = stacks; this.amount = amount; }
    public List<EmiStack> getEmiStacks() { return stacks; }
    public long getAmount() { return amount; }
    public boolean isEmpty() { return stacks.isEmpty() || stacks.stream().allMatch(EmiIngredient::isEmpty); }
}
