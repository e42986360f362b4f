package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.welvano.TestWorld.click;

import com.tom.storagemod.inventory.TerminalItemStack;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.registry.ModBlocks;

import java.util.Collection;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class CraftOrderTest {
    static final BlockPos PATTERNS = new BlockPos(1, 64, 1), PROVIDER = new BlockPos(1, 64, -1), CRAFTER = new BlockPos(1, 65, 0);
    final Minecraft mc = Minecraft.getInstance();

    /** The storage line with 8 planks, a recipe provider and a pattern terminal holding the sticks pattern (as its Save stores it, within the providers' capacity) on the cable; a crafter unit when asked. */
    static TestWorld network(boolean crafter) {
        TestWorld world = new TestWorld();
        world.storage(new ItemStack(Items.OAK_PLANKS, 8));
        world.place(PROVIDER, ModBlocks.RECIPE_PROVIDER.get());
        PatternTerminalBlockEntity patterns = world.place(PATTERNS, ModBlocks.PATTERN_TERMINAL.get());
        if (crafter) world.place(CRAFTER, ModBlocks.CRAFTER_UNIT.get());
        world.tick(1); // the terminal's first tick scans the providers' capacity
        assertTrue(patterns.addOrUpdateRecipe(CraftingPlanTest.sticks(world)));
        return world;
    }

    static Collection<?> tasks(TestWorld world) { return ((PatternTerminalBlockEntity) world.level.getBlockEntity(PATTERNS)).getTaskManager().getActiveTasks(); }

    /** The player opens the storage terminal, the first tick syncs stock and recipes, and a click on the CRAFT row opens the order; returns what it shows. */
    String openSticksOrder(TestWorld world) {
        world.use(TestWorld.TERMINAL, world.player());
        world.tick(1);
        click("CRAFT");
        return mc.frame(0, 0).allText();
    }

    @Test
    void orderingSticksFromTheStorageTerminalCraftsThemIntoStorage() {
        TestWorld world = network(true);
        openSticksOrder(world);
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
    }

    @Test
    void ordersStorageCannotMakeOrThatLackACrafterStartNothingAndTheAmountStaysInRange() {
        TestWorld world = network(true);
        openSticksOrder(world);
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
        String noCrafter = openSticksOrder(bare);
        assertTrue(noCrafter.contains("Connect a Crafter Unit"), noCrafter);
        TestWorld.sendOrder(Items.STICK, 2, 0);
        assertTrue(tasks(bare).isEmpty());
        assertEquals(8, bare.count(TestWorld.CHEST, Items.OAK_PLANKS));
    }
}
