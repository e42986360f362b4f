/*
 * Carries a crafting or processing pattern as an NBT packet stored under the PACKET key, and
 * checks it on the way out and on the way in. A crafting pattern is rebuilt from its recipe id by
 * crafting(Level, Identifier) into a 3x3 grid plus the result that the recipe assembles. A
 * processing pattern holds free input and output lists, one rule per output, and machine settings.
 * read accepts a payload only when its Menu id matches. It rebuilds crafting patterns from the
 * level instead of using serialized stacks, and it validates processing ones through valid().
 */
package com.welvano.recipe;

import com.welvano.engine.VersionNbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/** Validated pattern-transfer payload. */
public record PatternTransfer(
        Identifier craftingId, List<ItemStack> inputs, List<ItemStack> outputs,
        List<MachineOutputs.Rule> products, MachineOutputs settings) {

    public static final String PACKET = "fabricate_transfer";

    /**
     * Gives each output one GUARANTEED rule and uses default settings; outputs must be non-null
     * because its size is read here.
     */
    public PatternTransfer(Identifier craftingId, List<ItemStack> inputs, List<ItemStack> outputs) {
        this(craftingId, inputs, outputs,
                Collections.nCopies(outputs.size(), MachineOutputs.Rule.GUARANTEED),
                new MachineOutputs());
    }

    public boolean crafting() { return craftingId != null; }

    /**
     * An id-only crafting payload with both lists null passes at once. Any other crafting payload
     * needs exactly 9 input slots and 1 output; a processing one allows up to 72 inputs and 24
     * outputs. Empty input stacks are allowed as blank slots, but at least one input must be
     * non-empty, and every output must be non-empty. Counts must lie in 1..64, there must be
     * exactly one valid rule per output, windowTicks must lie in 0..72000 and attemptLimit in
     * 0..20000.
     */
    public boolean valid() {
        if (crafting() && inputs == null && outputs == null) return true;
        return inputs != null && outputs != null && !inputs.isEmpty() && !outputs.isEmpty()
                && inputs.size() <= (crafting() ? 9 : 72) && outputs.size() <= (crafting() ? 1 : 24)
                && (!crafting() || inputs.size() == 9)
                && inputs.stream().anyMatch(stack -> !stack.isEmpty())
                && inputs.stream().allMatch(stack -> stack.isEmpty() || stack.getCount() > 0 && stack.getCount() <= 64)
                && outputs.stream().allMatch(stack -> !stack.isEmpty() && stack.getCount() > 0 && stack.getCount() <= 64)
                && products != null && products.size() == outputs.size()
                && products.stream().allMatch(MachineOutputs.Rule::valid)
                && settings != null && settings.windowTicks >= 0 && settings.windowTicks <= 72_000
                && settings.attemptLimit >= 0 && settings.attemptLimit <= 20_000;
    }

    /** Persists a recipe identity rather than trusting a serialized result stack. */
    public static PatternTransfer crafting(Level level, Identifier id) {
        if (level == null || id == null) return null;
        // With no recipe manager the id is not checked, and an id-only payload is returned with
        // null lists and no rules.
        if (VersionRecipes.manager(level) == null)
            return new PatternTransfer(id, null, null, List.of(), new MachineOutputs());
        RecipeHolder<?> holder = VersionRecipes.byId(level, id).orElse(null);
        if (holder == null || !(holder.value() instanceof CraftingRecipe recipe)) return null;
        List<Ingredient> ingredients = VersionRecipes.gridIngredients(recipe);
        // A shapeless recipe yields its placement ingredients, and more than 9 of them cannot fit
        // the grid.
        if (ingredients.isEmpty() || ingredients.size() > 9) return null;
        ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        // This is rejected before mapping, because the slot formula below assumes a pattern at
        // most 3 wide and 3 tall.
        if (recipe instanceof ShapedRecipe shaped
                && (shaped.getWidth() > 3 || shaped.getHeight() > 3)) return null;
        for (int i = 0; i < ingredients.size(); i++) {
            Ingredient ingredient = ingredients.get(i);
            // Null marks an empty shaped cell, so that grid slot stays EMPTY.
            if (ingredient == null || ingredient.isEmpty()) continue;
            // The first accepted item becomes the slot's representative stack, with its count set
            // to 1 below.
            ItemStack[] options = ingredient.items().map(ItemStack::new).toArray(ItemStack[]::new);
            if (options.length == 0) return null;
            // A shaped index is mapped by row and column into the 3-wide grid: with width 2, index
            // 3 is row 1, column 1, giving slot 4. Shapeless ingredients fill slots in order from
            // the top left.
            int slot = recipe instanceof ShapedRecipe shaped
                    ? i / shaped.getWidth() * 3 + i % shaped.getWidth() : i;
            grid.set(slot, options[0].copyWithCount(1));
        }
        CraftingInput input = CraftingInput.of(3, 3, grid);
        // This confirms that the representative grid really crafts the recipe; otherwise no
        // pattern is produced.
        if (!recipe.matches(input, level)) return null;
        PatternTransfer result = new PatternTransfer(id, grid, List.of(recipe.assemble(input)));
        return result.valid() ? result : null;
    }

    /**
     * Menu is always written so that read can reject payloads meant for another menu. An id-only
     * payload stops after Recipe. Grids written for crafting patterns are ignored by read, which
     * rebuilds them from the recipe.
     */
    public CompoundTag packet(int menuId, HolderLookup.Provider registries) {
        CompoundTag root = new CompoundTag();
        CompoundTag tag = new CompoundTag();
        tag.putInt("Menu", menuId);
        if (crafting()) tag.putString("Recipe", craftingId.toString());
        if (inputs == null && outputs == null) { root.put(PACKET, tag); return root; }
        tag.put("Inputs", save(inputs, registries));
        tag.put("Outputs", save(outputs, registries));
        ListTag rules = new ListTag();
        products.forEach(rule -> rules.add(rule.save()));
        tag.put("Products", rules);
        tag.put("Settings", settings.save());
        root.put(PACKET, tag);
        return root;
    }

    private static ListTag save(List<ItemStack> stacks, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks)
            list.add(stack.isEmpty() ? new CompoundTag() : VersionNbt.save(stack, registries));
        return list;
    }

    /** Decodes and validates a transfer payload; returns null when it is rejected. */
    public static PatternTransfer read(CompoundTag tag, Level level, int menuId) {
        // A missing Menu reads as 0.
        if (tag.getIntOr("Menu", 0) != menuId) return null;
        if (tag.contains("Recipe"))
            return crafting(level, Identifier.tryParse(tag.getStringOr("Recipe", "")));
        ListTag inputTags = tag.getListOrEmpty("Inputs"), outputTags = tag.getListOrEmpty("Outputs");
        // Size caps are checked before any stack is decoded.
        if (inputTags.size() > 72 || outputTags.size() > 24) return null;
        ArrayList<ItemStack> inputs = new ArrayList<>(), outputs = new ArrayList<>();
        for (int i = 0; i < inputTags.size(); i++) inputs.add(VersionNbt.stack(level.registryAccess(), inputTags.getCompoundOrEmpty(i)));
        for (int i = 0; i < outputTags.size(); i++) outputs.add(VersionNbt.stack(level.registryAccess(), outputTags.getCompoundOrEmpty(i)));
        ListTag productTags = tag.getListOrEmpty("Products");
        if (productTags.size() > 24) return null;
        ArrayList<MachineOutputs.Rule> products = new ArrayList<>();
        for (int i = 0; i < productTags.size(); i++) products.add(MachineOutputs.Rule.load(productTags.getCompoundOrEmpty(i)));
        // Absent rules default to one GUARANTEED rule per output; a present but mismatched count
        // fails valid() instead.
        if (products.isEmpty()) products.addAll(Collections.nCopies(outputs.size(), MachineOutputs.Rule.GUARANTEED));
        PatternTransfer result = new PatternTransfer(null, inputs, outputs, products,
                MachineOutputs.load(tag.getCompoundOrEmpty("Settings")));
        if (!result.valid()) return null;
        // When the settings name a known source recipe, the draft is rebuilt from that recipe.
        Identifier source = Identifier.tryParse(result.settings().source);
        // When the source parses, is not blank and names a recipe the level knows, the draft is
        // built from the decoded inputs and outputs; otherwise the validated payload itself is
        // returned.
        return source == null || result.settings().source.isBlank()
                || VersionRecipes.byId(level, source).isEmpty() ? result
                : MachineRecipeImport.draft(level, source, inputs, outputs);
    }
}
