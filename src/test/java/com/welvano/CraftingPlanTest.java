package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.inventory.IInventoryAccess;
import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingPlan;
import com.welvano.engine.CraftingStep;
import com.welvano.engine.ItemStackKey;
import com.welvano.recipe.EncodedRecipe;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CraftingPlanTest {
    /** The sticks pattern: two planks in a column. */
    static EncodedRecipe sticks(TestWorld world) {
        NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
        grid.set(0, new ItemStack(Items.OAK_PLANKS));
        grid.set(3, new ItemStack(Items.OAK_PLANKS));
        return TestWorld.crafting(world, "Sticks", grid);
    }

    @Test
    void plansCraftingStepsFromStorageAndReportsWhatIsMissing() {
        TestWorld world = new TestWorld();
        IInventoryAccess access = world.storage(new ItemStack(Items.OAK_PLANKS, 4)).getInventory();
        EncodedRecipe sticks = sticks(world);
        assertEquals(4, sticks.getOutput().getCount());

        CraftingPlan plan = new CraftingDAGCalculator(world.level, access, List.of(sticks), List.of()).calculate(new ItemStack(Items.STICK), 8);
        assertTrue(plan.isPossible());
        assertEquals(2, plan.getSteps().size());
        assertTrue(plan.getSteps().stream().allMatch(step -> step.getType() == CraftingStep.Type.CRAFTING_TABLE));
        assertEquals(Map.of(new ItemStackKey(new ItemStack(Items.OAK_PLANKS)), 4L), plan.getRawItemsNeeded());
        assertTrue(plan.getMissingItems().isEmpty());

        CraftingPlan tooMany = new CraftingDAGCalculator(world.level, access, List.of(sticks), List.of()).calculate(new ItemStack(Items.STICK), 20);
        assertFalse(tooMany.isPossible());
        assertEquals(Map.of(new ItemStackKey(new ItemStack(Items.OAK_PLANKS)), 6L), tooMany.getMissingItems());
    }
}
