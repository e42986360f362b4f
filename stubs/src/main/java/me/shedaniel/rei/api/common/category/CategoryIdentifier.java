// Stand-in for REI's CategoryIdentifier: the id of a display category.
package me.shedaniel.rei.api.common.category;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.resources.Identifier;

public final class CategoryIdentifier<T extends Display> {
    private final Identifier id;
    private CategoryIdentifier(Identifier id) { this.id = id; }
    public static <T extends Display> CategoryIdentifier<T> of(Identifier id) { return new CategoryIdentifier<>(id); }
    public Identifier getIdentifier() { return id; }
}
