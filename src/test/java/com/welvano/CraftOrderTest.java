package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.welvano.TestWorld.click;

import com.tom.storagemod.inventory.TerminalItemStack;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.registry.ModBlocks;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;

class CraftOrderTest {
    static final BlockPos PATTERNS = new BlockPos(1, 64, 1), PROVIDER = new BlockPos(1, 64, -1), CRAFTER = new BlockPos(1, 65, 0);
    final Minecraft mc = Minecraft.getInstance();

    /** The storage line with 8 planks and the sticks pattern. */
    static TestWorld network(boolean crafter) { return network(crafter, new ItemStack(Items.OAK_PLANKS, 8), world -> List.of(TestWorld.sticks(world))); }

    /** The storage line holding stored, a recipe provider and a pattern terminal holding the patterns (as its Save stores them, within the providers' capacity) on the cable; a crafter unit when asked. */
    static TestWorld network(boolean crafter, ItemStack stored, Function<TestWorld, List<EncodedRecipe>> patterns) {
        TestWorld world = new TestWorld();
        world.storage(stored);
        world.place(PROVIDER, ModBlocks.RECIPE_PROVIDER.get());
        PatternTerminalBlockEntity terminal = world.place(PATTERNS, ModBlocks.PATTERN_TERMINAL.get());
        if (crafter) world.place(CRAFTER, ModBlocks.CRAFTER_UNIT.get());
        world.tick(1); // the terminal's first tick scans the providers' capacity
        for (EncodedRecipe pattern : patterns.apply(world)) assertTrue(terminal.addOrUpdateRecipe(pattern));
        return world;
    }

    /** Adds the game's shaped recipe of cells inputs to the world's recipe data, and its pattern as the terminal encodes it. */
    private static EncodedRecipe shaped(TestWorld world, String id, Item input, int cells, ItemStack output) {
        String row = "#".repeat(Math.min(cells, 3));
        world.server.getRecipeManager().add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace(id)), new ShapedRecipe("",
                CraftingBookCategory.MISC, ShapedRecipePattern.of(Map.of('#', Ingredient.of(input)), Collections.nCopies(cells / row.length(), row).toArray(String[]::new)), output)));
        NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < cells; i++) grid.set(i, new ItemStack(input));
        return TestWorld.crafting(world, id, grid);
    }

    static Collection<?> tasks(TestWorld world) { return ((PatternTerminalBlockEntity) world.level.getBlockEntity(PATTERNS)).getTaskManager().getActiveTasks(); }

    /** The player opens the storage terminal, the first tick syncs stock and recipes, and a click on the CRAFT row opens the order; returns what it shows. */
    String openOrder(TestWorld world) {
        world.use(TestWorld.TERMINAL, world.player());
        world.tick(1);
        click("CRAFT");
        return mc.frame(0, 0).allText();
    }

    @Test
    void orderingSticksFromTheStorageTerminalCraftsThemIntoStorage() {
        TestWorld world = network(true);
        openOrder(world);
        TerminalItemStack row = ((StorageTerminalMenu) mc.player.containerMenu).itemListClientSorted.stream().filter(s -> s.getStack().is(Items.STICK)).findFirst().orElseThrow();
        assertEquals(0, row.getQuantity());
        for (int i = 0; i < 7; i++) click("+1");
        String preview = mc.frame(0, 0).allText();
        // The stand-in resolves only the mod's own lang file, so vanilla names show as their keys.
        assertTrue(preview.contains("Order: item.minecraft.stick") && preview.contains("Amount: 8") && preview.contains("Operations: 2") && preview.contains("Resources available") && preview.contains("4x item.minecraft.oak_planks"), preview);
        click("Start Craft");
        assertEquals(1, tasks(world).size());
        assertTrue(!mc.frame(0, 0).allText().contains("Start Craft"), "the accepted order closes the modal");
        world.tick(100);
        assertTrue(tasks(world).isEmpty());
        assertEquals(8, world.count(TestWorld.CHEST, Items.STICK));
        assertEquals(4, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
        // Now stocked, the sticks row is marked + and opens the order on Alt-click.
        click("+", 4);
        assertTrue(mc.frame(0, 0).allText().contains("Order: item.minecraft.stick"));
        mc.key(256, 0);
        assertTrue(mc.screen != null && !mc.frame(0, 0).allText().contains("Order:"), "Escape closes the order, not the terminal");
    }

    @Test
    void ordersStorageCannotMakeOrThatLackACrafterStartNothingAndTheAmountStaysInRange() {
        TestWorld world = network(true);
        openOrder(world);
        click("+64");
        String missing = mc.frame(0, 0).allText();
        // 65 sticks take 17 crafts, 34 planks: 26 more than storage holds.
        assertTrue(missing.contains("Amount: 65") && missing.contains("Missing materials") && missing.contains("26x item.minecraft.oak_plank"), missing);
        click("Start Craft");
        TestWorld.sendOrder(Items.STICK, 65, 0);
        assertTrue(tasks(world).isEmpty());
        assertEquals(8, world.count(TestWorld.CHEST, Items.OAK_PLANKS));

        click("Reset");
        click("-10");
        assertTrue(mc.frame(0, 0).allText().contains("Amount: 1"));
        for (int i = 0; i < 160; i++) click("+64"); // 157 clicks reach 9999
        assertTrue(mc.frame(0, 0).allText().contains("Amount: 9999"));

        TestWorld bare = network(false);
        String noCrafter = openOrder(bare);
        assertTrue(noCrafter.contains("Connect a Crafter Unit"), noCrafter);
        TestWorld.sendOrder(Items.STICK, 2, 0);
        assertTrue(tasks(bare).isEmpty());
        assertEquals(8, bare.count(TestWorld.CHEST, Items.OAK_PLANKS));
    }

    @Test
    void aPairOfPatternsThatUndoEachOtherCannotPlanAnOrderOutOfItsOwnOutput() {
        // The game's pair (its ingot-to-nuggets recipe is shapeless, which one cell matches the same as), held by two providers.
        TestWorld world = network(true, new ItemStack(Items.IRON_NUGGET, 9), w -> { w.place(PROVIDER.relative(Direction.NORTH), ModBlocks.RECIPE_PROVIDER.get());
            return List.of(shaped(w, "iron_nugget", Items.IRON_INGOT, 1, new ItemStack(Items.IRON_NUGGET, 9)), shaped(w, "iron_ingot_from_nuggets", Items.IRON_NUGGET, 9, new ItemStack(Items.IRON_INGOT))); });
        String one = openOrder(world);
        assertTrue(one.contains("Amount: 1") && one.contains("Resources available") && one.contains("Operations: 1"), one);
        // The second ingot would have to come from nuggets made of the first.
        click("+1");
        String two = mc.frame(0, 0).allText();
        assertTrue(two.contains("Amount: 2") && two.contains("Missing materials") && two.contains("1x item.minecraft.iron_"), two);
        click("Start Craft");
        assertTrue(tasks(world).isEmpty());
        assertEquals(9, world.count(TestWorld.CHEST, Items.IRON_NUGGET));
    }
}
