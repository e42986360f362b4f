package com.welvano.recipe;

import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Turns a viewer's machine recipe (inputs and outputs as shown) into a processing draft. */
public final class MachineRecipeImport {
    private MachineRecipeImport() {}

    /**
     * One GUARANTEED rule per output and default settings; empty input slots are dropped. The id
     * (may be null) goes into settings.source so the server can tell which recipe the draft came
     * from. The level is not needed: the client has no recipe manager, and on the server the
     * shown stacks are kept. Null when the draft would not pass valid().
     */
    public static PatternTransfer draft(Level level, Identifier recipe, List<ItemStack> inputs, List<ItemStack> outputs) {
        if (inputs == null || outputs == null) return null;
        List<ItemStack> in = inputs.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
        List<ItemStack> out = outputs.stream().map(ItemStack::copy).toList();
        MachineOutputs settings = new MachineOutputs();
        if (recipe != null) settings.source = recipe.toString();
        PatternTransfer draft = new PatternTransfer(null, in, out, Collections.nCopies(out.size(), MachineOutputs.Rule.GUARANTEED), settings);
        return draft.valid() ? draft : null;
    }
}
