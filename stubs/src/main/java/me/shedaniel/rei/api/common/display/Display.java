// Stand-in for REI's Display: a shown recipe, its category, entries and (optional) recipe id.
package me.shedaniel.rei.api.common.display;

import java.util.List;
import java.util.Optional;

import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import net.minecraft.resources.Identifier;

public record Display(CategoryIdentifier<?> getCategoryIdentifier, List<EntryIngredient> getInputEntries,
        List<EntryIngredient> getOutputEntries, Optional<Identifier> getDisplayLocation) {}
