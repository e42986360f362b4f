// Stand-in for Minecraft's ShapedRecipePattern: a width x height layout of ingredients, empty cells as empty optionals.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record ShapedRecipePattern(int width, int height, List<Optional<Ingredient>> ingredients) {
    /** Rows of key characters; a space is an empty cell. */
    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... rows) {
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : rows) for (char c : row.toCharArray()) cells.add(c == ' ' ? Optional.empty() : Optional.of(key.get(c)));
        return new ShapedRecipePattern(rows[0].length(), rows.length, List.copyOf(cells));
    }
    /** As laid out or mirrored left to right. */
    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }
    private boolean matches(CraftingInput input, boolean mirror) {
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            Optional<Ingredient> cell = ingredients.get(y * width + (mirror ? width - 1 - x : x));
            var stack = input.getItem(x, y);
            if (cell.isPresent() ? !cell.get().test(stack) : !stack.isEmpty()) return false;
        }
        return true;
    }
}
