// Stand-in for REI's EntryIngredient: the alternatives shown for one ingredient slot.
package me.shedaniel.rei.api.common.entry;

import java.util.ArrayList;
import java.util.List;

public final class EntryIngredient extends ArrayList<EntryStack<?>> {
    private EntryIngredient(List<EntryStack<?>> stacks) { super(stacks); }
    public static EntryIngredient of(EntryStack<?>... stacks) { return new EntryIngredient(List.of(stacks)); }
}
