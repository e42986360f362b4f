// Stand-in for Minecraft's CraftingInput: a crafting grid cropped to its filled area.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class CraftingInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());
    private final int width, height;
    private final List<ItemStack> items;
    private CraftingInput(int width, int height, List<ItemStack> items) { this.width = width; this.height = height; this.items = items; }
    /** Crops the width x height grid to the smallest rectangle around its non-empty stacks. */
    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        int left = width, top = height, right = -1, bottom = -1;
        for (int i = 0; i < width * height; i++) if (!items.get(i).isEmpty()) { int x = i % width, y = i / width; left = Math.min(left, x); right = Math.max(right, x); top = Math.min(top, y); bottom = Math.max(bottom, y); }
        if (right < 0) return EMPTY;
        int w = right - left + 1, h = bottom - top + 1;
        ItemStack[] cropped = new ItemStack[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) cropped[y * w + x] = items.get((y + top) * width + x + left);
        return new CraftingInput(w, h, List.of(cropped));
    }
    public int width() { return width; }
    public int height() { return height; }
    public int size() { return items.size(); }
    public ItemStack getItem(int i) { return items.get(i); }
    public ItemStack getItem(int x, int y) { return items.get(y * width + x); }
}
