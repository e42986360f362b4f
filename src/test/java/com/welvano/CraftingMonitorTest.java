package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.welvano.TestWorld.click;
import static com.welvano.TestWorld.shown;

import com.tom.storagemod.inventory.IInventoryAccess;
import com.tom.storagemod.inventory.NetworkInventory;
import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingTask;
import com.welvano.menu.ProcessingManagerMenu;
import com.welvano.recipe.MachineOutputs;
import com.welvano.registry.ModBlocks;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The crafting monitor as a player uses it: jobs started by the network's engine, watched and steered from the monitor's screen. */
class CraftingMonitorTest {
    static final BlockPos MONITOR = new BlockPos(1, 63, 0);
    final Minecraft mc = Minecraft.getInstance();

    /** Plans the target from the network's recipes and storage and starts it on the pattern terminal's manager, as a storage terminal order does. */
    static CraftingTask start(TestWorld world, BlockPos patterns, ItemStack target, int amount) {
        IInventoryAccess access = CraftingNetwork.storage(world.level, TestWorld.CABLE, new NetworkInventory());
        var plan = new CraftingDAGCalculator(world.level, access, CraftingNetwork.recipes(world.level, TestWorld.CABLE), List.of()).calculate(target, amount);
        return CraftingNetwork.manager(world.level, patterns).startTask(plan, access, world.level, patterns);
    }

    /** A monitor under the storage cable, opened by the player. */
    ProcessingManagerMenu open(TestWorld world) {
        world.place(MONITOR, ModBlocks.PROCESSING_MANAGER.get());
        world.use(MONITOR, world.player());
        return (ProcessingManagerMenu) mc.player.containerMenu;
    }

    /** The smelter with five raw iron in storage and both nodes placed. */
    static TestWorld smelter(MachineOutputs.Rule rule, MachineOutputs outputs) { return MachineNodeTest.withNodes(MachineNodeTest.smelter(MachineNodeTest.smelting(rule, outputs))); }

    /** The ingot comes with chance 1/2, judged after a one-second window, at most two attempts per order. */
    static TestWorld chanceSmelter() {
        MachineOutputs outputs = new MachineOutputs();
        outputs.completion = MachineOutputs.Completion.WINDOW;
        outputs.windowTicks = 20;
        outputs.attemptLimit = 2;
        return smelter(new MachineOutputs.Rule(0.5, MachineOutputs.Roll.PER_ITEM, 0, 0, true), outputs);
    }

    String text() { return mc.frame(0, 0).allText(); }

    @Test
    void cancellingARunningJobEmptiesTheListAndReturnsWhatItHeld() {
        TestWorld world = CraftOrderTest.network(true);
        assertNotNull(start(world, CraftOrderTest.PATTERNS, new ItemStack(Items.STICK), 12));
        assertEquals(2, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
        ProcessingManagerMenu menu = open(world);
        // One crafter makes the three crafts in turn; the monitor refreshes every ten ticks.
        for (int i = 0; i < 40 && (menu.jobs().isEmpty() || menu.jobs().getFirst().getIntOr("Progress", 0) == 0); i++) world.tick(1);
        assertEquals(33, menu.jobs().getFirst().getIntOr("Progress", 0));
        String jobs = text();
        assertTrue(jobs.contains("1 active jobs") && jobs.contains("12x item.minecraft.stick") && jobs.contains("Crafting on a Crafter Unit"), jobs);

        click("Cancel");
        world.tick(30);
        assertTrue(CraftOrderTest.tasks(world).isEmpty());
        assertTrue(text().contains("No active crafting requests") && !text().contains("Cancel"), text());
        // The two planks still reserved and the four sticks made so far come back at once, the craft under way delivers its four when done.
        assertEquals(4, world.count(TestWorld.CHEST, Items.OAK_PLANKS));
        assertEquals(8, world.count(TestWorld.CHEST, Items.STICK));
    }

    @Test
    void aChanceStepStoppedAtItsAttemptLimitGoesOnAfterResume() {
        TestWorld world = chanceSmelter();
        start(world, MachineNodeTest.PATTERNS, new ItemStack(Items.IRON_INGOT), 1);
        open(world);
        MachineNodeTest.run(world, 80, () -> 0);
        String stopped = text();
        assertTrue(stopped.contains("1x item.minecraft.iron_ingot") && stopped.contains("0 / 1 · Attempts 2 / 2"), stopped);
        GuiGraphicsExtractor.Text row = shown("1x item.minecraft.iron_ingot");
        assertTrue(mc.frame(row.x(), row.y() + 4).tooltip.contains("Attempt limit reached: 2 / 2"));
        assertEquals(3, world.count(TestWorld.CHEST, Items.RAW_IRON));

        click("Resume");
        // Twice the limit; the stopped step is no longer offered a resume.
        assertTrue(text().contains("0 / 1 · Attempts 2 / 4") && !text().contains("Resume"), text());
        MachineNodeTest.run(world, 60, () -> 1);
        assertTrue(MachineNodeTest.tasks(world).isEmpty());
        assertTrue(text().contains("No active crafting requests"), text());
        assertEquals(1, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        assertEquals(2, world.count(TestWorld.CHEST, Items.RAW_IRON));
    }

    @Test
    void theNodesTabListsTheMachineNodesAndReleaseClearsALineThatNeedsAReset() {
        TestWorld world = chanceSmelter();
        open(world);
        click("Nodes");
        world.tick(1);
        String idle = text();
        assertTrue(idle.contains("2 connected nodes") && idle.contains("Smelter In") && idle.contains("Smelter Out") && idle.contains("Input") && idle.contains("Output") && !idle.contains("Release"), idle);

        start(world, MachineNodeTest.PATTERNS, new ItemStack(Items.IRON_INGOT), 1);
        // Two ingots where the pattern allows at most one: the line stops and waits for a reset.
        MachineNodeTest.run(world, 40, () -> 2);
        String stuck = text();
        assertTrue(stuck.contains("Needs line reset: excess output") && stuck.contains("Release"), stuck);
        click("Release");
        world.tick(20);
        String released = text();
        assertTrue(released.contains("Idle - waiting for a request") && !released.contains("Needs line reset") && !released.contains("Release"), released);
        assertTrue(MachineNodeTest.tasks(world).isEmpty());
        // The ingot the node had taken goes to storage; the excess one stays in the furnace.
        assertEquals(1, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        assertEquals(1, world.count(MachineNodeTest.FURNACE, Items.IRON_INGOT));
    }

    @Test
    void cancellingAMachineJobRecallsItsNodeLineAndReturnsTheUnspentIngredients() {
        TestWorld world = smelter(MachineOutputs.Rule.GUARANTEED, new MachineOutputs());
        start(world, MachineNodeTest.PATTERNS, new ItemStack(Items.IRON_INGOT), 3);
        open(world);
        // The furnace does not smelt here: the first raw iron sits in it, the line waits for its ingot.
        world.tick(20);
        click("Nodes");
        assertTrue(text().contains("Waiting for 1x item.minecraft.iron_ingot") && text().contains("Ingredients delivered; waiting for products"), text());
        click("Jobs");
        click("Cancel");
        world.tick(20);
        assertTrue(MachineNodeTest.tasks(world).isEmpty());
        assertEquals(4, world.count(TestWorld.CHEST, Items.RAW_IRON));
        click("Nodes");
        String nodes = text();
        assertTrue(nodes.contains("Idle - waiting for a request") && nodes.contains("Idle - collects only for active requests"), nodes);
    }
}
