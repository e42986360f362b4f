/*
 * Builds small worlds where a furnace is fed through named machine nodes, and checks smelting
 * orders, chance products, broken nodes and the hardware problems the order preview reports. line,
 * smelter, withNodes and placeNode assemble the world step by step, and FluidTest reuses them. run
 * smelts one raw iron per tick and asks a supplier how many ingots each smelt yields. problem
 * rebuilds the preview's plan for one ingot and returns its hardware message, which is empty when
 * the setup is sound.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.Content;
import com.tom.storagemod.block.entity.StorageTerminalBlockEntity;
import com.welvano.block.MachineInputNodeBlock;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.engine.CraftingDAGCalculator;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.CraftingPlan;
import com.welvano.engine.CraftingTask;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class MachineNodeTest {
    /**
     * Worked positions: FURNACE is 1, 66, 0, OUT below it 1, 65, 0 and IN above it 1, 67, 0; the
     * cables run at x 1, z 1 from y 65 to 67, beside each of the three.
     */
    static final BlockPos PATTERNS = new BlockPos(1, 64, 1), PROVIDER = new BlockPos(1, 64, -1), FURNACE = new BlockPos(1, 66, 0), OUT = FURNACE.relative(Direction.DOWN), IN = FURNACE.relative(Direction.UP);

    /** Storage holding the stacks, a recipe provider, the terminal with cables up its south side, and the machine above the cable; returns the terminal's entity. */
    static <T extends BlockEntity> T line(TestWorld world, Block terminal, Block machine, ItemStack... storage) {
        // Storage is filled first, then the provider and terminal, then the cables and the
        // machine, so the machine goes in last.
        world.storage(storage);
        world.place(PROVIDER, ModBlocks.RECIPE_PROVIDER.get());
        T placed = world.place(PATTERNS, terminal);
        // Three cables stacked over the terminal reach the heights of OUT, FURNACE and IN.
        for (int y = 65; y <= 67; y++) world.place(new BlockPos(1, y, 1), Content.INVENTORY_CABLE);
        world.place(FURNACE, machine);
        return placed;
    }

    /** Storage holding five raw iron, a pattern terminal and provider, a furnace above the cable with cables up its south side, and the smelting pattern. */
    static TestWorld smelter(EncodedRecipe pattern) {
        TestWorld world = new TestWorld();
        PatternTerminalBlockEntity patterns = line(world, ModBlocks.PATTERN_TERMINAL.get(), Blocks.FURNACE, new ItemStack(Items.RAW_IRON, 5));
        assertTrue(patterns.addOrUpdateRecipe(pattern));
        return world;
    }

    /** The pattern's two nodes placed on the furnace: "Smelter In" on top, "Smelter Out" below. */
    static TestWorld withNodes(TestWorld world) {
        placeNode(world, true, Direction.UP, "Smelter In");
        placeNode(world, false, Direction.DOWN, "Smelter Out");
        return world;
    }

    /** The player places a node against a face of the furnace and names it. */
    static void placeNode(TestWorld world, boolean input, Direction face, String name) {
        ItemStack stack = new ItemStack((input ? ModItems.MACHINE_INPUT_NODE : ModItems.MACHINE_OUTPUT_NODE).get());
        // The node item is used on the given face of the furnace, so the node lands at
        // FURNACE.relative(face), where the next line reads it.
        stack.getItem().useOn(new UseOnContext(world.level, world.player(), InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atCenterOf(FURNACE), face, FURNACE, false)));
        BlockEntity node = world.level.getBlockEntity(FURNACE.relative(face));
        // Input and output nodes each set their name through their own entity type.
        if (node instanceof MachineInputNodeBlockEntity in) in.setCustomName(name); else ((MachineOutputNodeBlockEntity) node).setCustomName(name);
    }

    /** Raw iron in through "Smelter In", one iron ingot out through "Smelter Out" with the given rule, as the pattern terminal's machine Save builds it. */
    static EncodedRecipe smelting(MachineOutputs.Rule rule, MachineOutputs outputs) {
        EncodedRecipe recipe = EncodedRecipe.routed(null, "Iron Ingot Processing", List.of(new EncodedRecipe.Port("Smelter In", List.of(new ItemStack(Items.RAW_IRON)))),
                List.of(new EncodedRecipe.Port("Smelter Out", List.of(new ItemStack(Items.IRON_INGOT)), List.of(), List.of(rule))));
        // The outputs setting is stored on the recipe after it is built.
        recipe.setMachineOutputs(outputs);
        return recipe;
    }

    /** The player opens the storage terminal and orders iron ingots. */
    static void order(TestWorld world, int amount, int attemptLimit) { world.order(world.player(), Items.IRON_INGOT, amount, attemptLimit); }

    static Collection<CraftingTask> tasks(TestWorld world) { return ((PatternTerminalBlockEntity) world.level.getBlockEntity(PATTERNS)).getTaskManager().getActiveTasks(); }

    /** Ticks the server; the furnace smelts one raw iron each tick as the game would, into as many ingots as the roll gives. */
    static void run(TestWorld world, int ticks, IntSupplier roll) {
        Container furnace = (Container) world.level.getBlockEntity(FURNACE);
        for (int i = 0; i < ticks; i++) {
            world.tick(1);
            // With slot 0 empty nothing is smelted and the roll is not drawn.
            if (furnace.getItem(0).isEmpty()) continue;
            furnace.removeItem(0, 1);
            int n = roll.getAsInt();
            // Slot 2 is the furnace's result slot; a roll of 0 adds nothing, and any other roll
            // adds that many ingots to what is already there.
            if (n > 0) furnace.setItem(2, new ItemStack(Items.IRON_INGOT, furnace.getItem(2).getCount() + n));
        }
    }

    @Test
    void orderedIngotsAreSmeltedThroughTheInputAndOutputNodesIntoStorage() {
        TestWorld world = withNodes(smelter(smelting(MachineOutputs.Rule.GUARANTEED, new MachineOutputs())));
        MachineInputNodeBlockEntity in = (MachineInputNodeBlockEntity) world.level.getBlockEntity(IN);
        var inState = world.level.getBlockState(IN);
        var outState = world.level.getBlockState(OUT);
        assertEquals(Direction.DOWN, inState.getValue(MachineInputNodeBlock.FACING));
        assertEquals(Direction.UP, outState.getValue(MachineInputNodeBlock.FACING));
        // Both nodes link south to the cable column, the output node also links down, and the
        // input node does not link up.
        assertTrue(inState.getValue(BlockStateProperties.SOUTH) && outState.getValue(BlockStateProperties.SOUTH) && outState.getValue(BlockStateProperties.DOWN) && !inState.getValue(BlockStateProperties.UP));

        // Ingots the furnace held before the order are its own stock, not products of the job.
        Container furnace = (Container) world.level.getBlockEntity(FURNACE);
        // The two ingots placed here must stay put: after the order of 3, the chest gains exactly
        // 3, the furnace keeps its 2, and raw iron drops from 5 to 2.
        furnace.setItem(2, new ItemStack(Items.IRON_INGOT, 2));
        order(world, 3, 0);
        assertEquals(1, tasks(world).size());
        // Every smelt yields exactly one ingot.
        run(world, 100, () -> 1);
        assertTrue(tasks(world).isEmpty());
        assertEquals(3, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        assertEquals(2, world.count(TestWorld.CHEST, Items.RAW_IRON));
        assertEquals(2, world.count(FURNACE, Items.IRON_INGOT));
        assertTrue(furnace.getItem(0).isEmpty() && in.isIdle());
    }

    @Test
    void aChanceProductIsRetriedUntilEnoughIsCollected() {
        MachineOutputs window = new MachineOutputs();
        window.completion = MachineOutputs.Completion.WINDOW;
        window.windowTicks = 20;
        EncodedRecipe half = smelting(new MachineOutputs.Rule(0.5, MachineOutputs.Roll.PER_ITEM, 0, 0, true), window);
        TestWorld world = withNodes(smelter(half));
        // Misses, then hits twice: three attempts for two ingots.
        Iterator<Integer> rolls = List.of(0, 1, 1).iterator();
        order(world, 2, 0);
        // A fourth smelt would call next on the exhausted iterator and throw, so the test also
        // fails on any extra attempt.
        run(world, 200, rolls::next);
        assertTrue(tasks(world).isEmpty());
        assertEquals(2, world.count(TestWorld.CHEST, Items.IRON_INGOT));
        // 5 raw iron less 3 attempts leaves 2.
        assertEquals(2, world.count(TestWorld.CHEST, Items.RAW_IRON));
    }

    @Test
    void breakingTheOutputNodeOfAChanceLineFreesItsInputNode() {
        TestWorld world = CraftingMonitorTest.chanceSmelter();
        order(world, 1, 0);
        world.tick(5);
        MachineInputNodeBlockEntity in = (MachineInputNodeBlockEntity) world.level.getBlockEntity(IN);
        // Five ticks after the order, the input node is busy with the job.
        assertFalse(in.isIdle());
        world.level.removeBlock(OUT, false);
        world.tick(5);
        assertTrue(tasks(world).isEmpty());
        assertTrue(in.isIdle() && !in.needsReset(), "the input holds no claim of the cancelled job");
    }

    /** What the storage terminal's order preview reports for one ingot. */
    static String problem(TestWorld world) {
        var access = ((StorageTerminalBlockEntity) world.level.getBlockEntity(TestWorld.TERMINAL)).getInventory();
        // The plan is computed for one ingot from the terminal's inventory and the network's
        // recipes.
        CraftingPlan plan = new CraftingDAGCalculator(world.level, access, CraftingNetwork.recipes(world.level, TestWorld.TERMINAL), List.of()).calculate(new ItemStack(Items.IRON_INGOT), 1);
        return CraftingNetwork.hardwareProblem(world.level, TestWorld.TERMINAL, plan);
    }

    @Test
    void patternsNeedOneNamedInputOnTheNetworkAndNodesOnTheRightMachineFaces() {
        TestWorld world = smelter(smelting(MachineOutputs.Rule.GUARANTEED, new MachineOutputs()));
        placeNode(world, false, Direction.DOWN, "Smelter Out");
        // With only the output node placed, the missing input is named.
        assertEquals("Missing input: Smelter In", problem(world));
        order(world, 1, 0);
        run(world, 40, () -> 1);
        assertTrue(tasks(world).isEmpty());
        // An order placed anyway takes no raw iron and leaves no task.
        assertEquals(5, world.count(TestWorld.CHEST, Items.RAW_IRON));
        placeNode(world, true, Direction.UP, "Smelter In");
        assertEquals("", problem(world));
        world.<MachineInputNodeBlockEntity>place(new BlockPos(0, 67, 1), ModBlocks.MACHINE_INPUT_NODE.get()).setCustomName("Smelter In");
        // A second input node with the same name, on the cable at 0, 67, 1, makes the names
        // ambiguous.
        assertEquals("Duplicate input names", problem(world));

        TestWorld swapped = smelter(smelting(MachineOutputs.Rule.GUARANTEED, new MachineOutputs()));
        placeNode(swapped, true, Direction.DOWN, "Smelter In");
        placeNode(swapped, false, Direction.UP, "Smelter Out");
        // With input below and output above, the furnace's product side is reported.
        assertEquals("Furnace products come from the BOTTOM", problem(swapped));
        swapped.level.removeBlock(FURNACE, false);
        // Once the furnace is gone, the message names the empty position 1, 66, 0.
        assertEquals("No inventory at 1, 66, 0", problem(swapped));
    }
}
