/*
 * Runs fluid crafting on Fabric end to end: build lays out storage, the pattern terminal, a cable
 * line, a machine with a droplet tank between named nodes, and a Siphon tank, and it sets the
 * shared fields world, network, machine and player that every other helper reads, so it must run
 * first. run ticks the server and turns buckets and tank water as a filler or emptier would.
 * click, ghost and retype drive the client screens by drawn labels and screen coordinates. The
 * tests cover an ordered filling job, an emptying pattern built through the GUI, fluid recovery
 * after a node breaks, and unit conversion with an order the network cannot cover.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.welvano.MachineNodeTest.IN;
import static com.welvano.MachineNodeTest.PATTERNS;

import com.siphon.api.SiphonFluidApi;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.fluid.FluidAmount;
import com.welvano.fluid.FluidKey;
import com.welvano.fluid.FluidRecoveryData;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.registry.ModBlocks;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FabricMachine;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleVariantStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** Fluids on Fabric: a Siphon tank beside the pattern terminal, a machine with a droplet tank between an input and an output node. */
class FluidTest {
    /**
     * Fabric's transfer API counts 81,000 droplets per bucket, so 1 mB is 81 droplets; the unit
     * tests below rely on this, since 162 droplets must read as 2 mB.
     */
    static final long BUCKET = 81_000;
    /**
     * Top-left corner of the 390 by 260 pattern terminal screen centred in the window; ghost adds
     * slot offsets to it.
     */
    static final int LEFT = (Minecraft.WIDTH - 390) / 2, TOP = (Minecraft.HEIGHT - 260) / 2;
    /**
     * The machine stands where MachineNodeTest puts its furnace, so that file's cable line and its
     * IN position apply here.
     */
    static final BlockPos MACHINE = MachineNodeTest.FURNACE;
    /**
     * One bucket of water, which the screens show as 1000 mB.
     */
    static final FluidAmount WATER = new FluidAmount(FluidKey.of(Fluids.WATER), BUCKET);
    final Minecraft mc = Minecraft.getInstance();
    final TestWorld world = new TestWorld();
    SingleVariantStorage<FluidVariant> network;
    FabricMachine machine;
    ServerPlayer player;

    /** Storage with the given items, the pattern terminal with a provider, cables up to a machine with nodes "Filler In" above and "Filler Out" below, and a Siphon tank of 10 buckets holding the given droplets of water. */
    void build(long machineCapacity, long water, ItemStack... storage) {
        // line places a chest at MACHINE as the machine block, and setBlockEntity then swaps in a
        // FabricMachine whose tank holds machineCapacity droplets.
        MachineNodeTest.line(world, ModBlocks.PATTERN_TERMINAL.get(), Blocks.CHEST, storage);
        world.level.setBlockEntity(machine = new FabricMachine(MACHINE, Blocks.CHEST.defaultBlockState(), machineCapacity));
        MachineNodeTest.placeNode(world, true, Direction.UP, "Filler In");
        MachineNodeTest.placeNode(world, false, Direction.DOWN, "Filler Out");
        player = world.player();
        // The tank sits south of the pattern terminal.
        network = SiphonFluidApi.addTank(world.level, PATTERNS.relative(Direction.SOUTH), 10 * BUCKET);
        // The water is added after the tank exists, then one tick lets the world settle before a
        // test starts.
        fill(network, water);
        world.tick(1);
    }

    static void fill(SingleVariantStorage<FluidVariant> tank, long droplets) {
        // The insert only lasts if the transaction commits before it closes; the amount actually
        // inserted is not checked.
        try (Transaction tx = Transaction.openOuter()) { tank.insert(FluidVariant.of(Fluids.WATER), droplets, tx); tx.commit(); }
    }

    /** Bucket and 1000 mB water through "Filler In", one water bucket out of "Filler Out", as the machine Save stores it. */
    static EncodedRecipe filling() {
        // A routed pattern with one input port taking a bucket plus WATER and one output port
        // giving a water bucket.
        return EncodedRecipe.routed(null, "Water Bucket Processing", List.of(new EncodedRecipe.Port("Filler In", List.of(new ItemStack(Items.BUCKET)), List.of(WATER), true)),
                List.of(new EncodedRecipe.Port("Filler Out", List.of(new ItemStack(Items.WATER_BUCKET)))));
    }

    PatternTerminalBlockEntity patterns() { return (PatternTerminalBlockEntity) world.level.getBlockEntity(PATTERNS); }
    /**
     * Empty once an order has finished or when it never started.
     */
    Collection<?> tasks() { return patterns().getTaskManager().getActiveTasks(); }

    /** Ticks the server; each tick the machine works as such a machine would: a filler turns a bucket and a bucket of water from its tank into a water bucket, an emptier the reverse. */
    void run(int ticks, boolean filler) {
        for (int i = 0; i < ticks; i++) {
            world.tick(1);
            int slot = -1;
            // Each match overwrites slot, so the last slot holding the needed item is the one
            // used.
            for (int j = 0; j < machine.getContainerSize(); j++) if (machine.getItem(j).is(filler ? Items.BUCKET : Items.WATER_BUCKET)) slot = j;
            // With no matching item, or a filler holding less than a full bucket, the machine does
            // nothing that tick; an emptier has no tank check.
            if (slot < 0 || filler && machine.tank.amount < BUCKET) continue;
            try (Transaction tx = Transaction.openOuter()) {
                if (filler) machine.tank.extract(FluidVariant.of(Fluids.WATER), BUCKET, tx); else machine.tank.insert(FluidVariant.of(Fluids.WATER), BUCKET, tx);
                tx.commit();
            }
            // The item swaps in the same tick the water moves.
            machine.setItem(slot, new ItemStack(filler ? Items.WATER_BUCKET : Items.BUCKET));
        }
    }

    void openPatterns() {
        world.use(PATTERNS, player);
        world.tick(1);
    }
    /** Left-click on the first text drawn that starts with this label. */
    void click(String label) {
        // If no label matches, the error lists all text of the last frame, so a failure shows what
        // was on screen.
        var text = mc.frame(0, 0).texts.stream().filter(t -> t.text().startsWith(label)).findFirst().orElseThrow(() -> new AssertionError(label + " not shown in\n" + mc.lastFrame.allText()));
        // The +1 offsets put the click just inside the text's top-left corner.
        mc.click(text.x() + 1, text.y() + 1, 0, 0);
    }
    /** Carries the stack in hotbar slot 0 to menu slot n of the pattern terminal and back. */
    void ghost(ItemStack stack, int n) {
        player.getInventory().setItem(0, stack);
        var menu = mc.player.containerMenu;
        // Three clicks at slot centres (+8): slot 39 holds hotbar slot 0, so the stack is picked
        // up, dropped on slot n, and taken back to slot 39.
        for (int slot : new int[] {39, n, 39}) mc.click(LEFT + menu.getSlot(slot).x + 8, TOP + menu.getSlot(slot).y + 8, 0, 0);
    }
    /** A click into the fluid dialog's quantity field, End, backspace over the whole quantity, then the new text. */
    void retype(String text) {
        mc.click(230, 215, 0, 0);
        mc.key(269, 0);
        // Eight backspaces clear quantities up to eight characters, such as "81000".
        for (int i = 0; i < 8; i++) mc.key(259, 0);
        mc.type(text);
    }

    @Test
    void anOrderedMachinePatternTakesWaterFromTheSiphonNetworkIntoTheMachinesTank() {
        // Worked numbers: the network holds 3 buckets and storage 2 buckets. Ordering one water
        // bucket draws one bucket of water at once, leaving 2 buckets. After the filler runs, the
        // chest holds 1 water bucket and 1 bucket, the network still holds 2, and the machine ends
        // with no items and an empty tank.
        build(4 * BUCKET, 3 * BUCKET, new ItemStack(Items.BUCKET, 2));
        assertTrue(patterns().addOrUpdateRecipe(filling()));
        world.order(player, Items.WATER_BUCKET, 1, 0);
        assertEquals(1, tasks().size());
        assertEquals(2 * BUCKET, network.amount);
        run(60, true);
        assertTrue(tasks().isEmpty());
        assertEquals(1, world.count(TestWorld.CHEST, Items.WATER_BUCKET));
        assertEquals(1, world.count(TestWorld.CHEST, Items.BUCKET));
        assertEquals(2 * BUCKET, network.amount);
        assertTrue(machine.isEmpty() && machine.tank.amount == 0);
    }

    @Test
    void aFluidProductOrderedFromThePatternTerminalEndsInTheNetworksTank() {
        // The reverse case: storage holds one water bucket and the network no water. The pattern
        // built below takes the water bucket and gives back a bucket plus 1000 mB of water.
        build(4 * BUCKET, 0, new ItemStack(Items.WATER_BUCKET));
        openPatterns();
        click("Crafting pattern");
        world.tick(1);
        ghost(new ItemStack(Items.WATER_BUCKET), 0);
        ghost(new ItemStack(Items.BUCKET), 9);
        click("Choose input");
        click("Filler In");
        click("Choose output");
        click("Filler Out");
        world.tick(1);
        mc.click(LEFT + 125, TOP + 139, 0, 0);
        click("Add fluid");
        click("minecraft:water");
        assertTrue(mc.frame(0, 0).allText().contains("1000 mB minecraft:water"));
        click("Apply");
        world.tick(1);
        click("Save");
        world.tick(10);
        // The saved pattern carries exactly one bucket of water as its fluid output.
        assertEquals(List.of(WATER), patterns().getRecipes().getFirst().getFluidOutputs());
        mc.click(LEFT + 235, TOP + 60, 0, 0);
        world.tick(1);
        click("Request fluid...");
        click("1000 mB minecraft:water");
        click("Preview");
        world.tick(1);
        // The preview must report one operation before the order is placed.
        assertTrue(mc.frame(0, 0).allText().contains("Ready: 1 operations"));
        click("Order");
        world.tick(1);
        assertTrue(mc.frame(0, 0).allText().contains("Order accepted"));
        assertEquals(1, tasks().size());
        // Once the emptier has run, the network holds one bucket, and the chest's water bucket has
        // become a plain bucket.
        run(60, false);
        assertTrue(tasks().isEmpty());
        assertEquals(BUCKET, network.amount);
        assertEquals(1, world.count(TestWorld.CHEST, Items.BUCKET));
        assertEquals(0, world.count(TestWorld.CHEST, Items.WATER_BUCKET));
    }

    @Test
    void fluidHeldByABrokenNodeStaysInRecoveryAndRecoverReturnsIt() {
        // Worked numbers: the tank holds 1.5 buckets and already has 1 bucket, so only 500 mB of
        // the ordered bucket fit, and the input node keeps the other 500 mB pending.
        build(3 * BUCKET / 2, 3 * BUCKET, new ItemStack(Items.BUCKET));
        fill(machine.tank, BUCKET);
        assertTrue(patterns().addOrUpdateRecipe(filling()));
        world.order(player, Items.WATER_BUCKET, 1, 0);
        world.tick(5);
        MachineInputNodeBlockEntity in = (MachineInputNodeBlockEntity) world.level.getBlockEntity(IN);
        assertEquals(List.of(new FluidAmount(WATER.key(), BUCKET / 2)), in.getPendingFluids());
        // Removing the node moves its pending fluid into FluidRecoveryData, listed under the
        // dimension and IN's position 1, 67, 0.
        world.level.removeBlock(IN, false);
        assertEquals(List.of("minecraft:overworld 1, 67, 0: 500 mB minecraft:water"), FluidRecoveryData.get(world.level).descriptions());
        openPatterns();
        assertEquals("minecraft:overworld 1, 67, 0: 500 mB minecraft:water", String.join(" ", mc.frame(LEFT + 235, TOP + 208).tooltip));
        click("Recover fluids");
        world.tick(1);
        assertFalse(mc.frame(0, 0).allText().contains("Recover fluids"));
        // 3 buckets less the 1 bucket drawn for the order leaves 2, plus the 0.5 recovered gives
        // 2.5 buckets.
        assertEquals(5 * BUCKET / 2, network.amount);
        assertTrue(FluidRecoveryData.get(world.level).descriptions().isEmpty());
    }

    @Test
    void amountsConvertExactlyAndAnOrderForMoreFluidThanTheNetworkHoldsStartsNothing() {
        build(4 * BUCKET, BUCKET / 2, new ItemStack(Items.BUCKET));
        openPatterns();
        click("Crafting pattern");
        world.tick(1);
        mc.click(LEFT + 20, TOP + 139, 0, 0);
        click("Add fluid");
        click("minecraft:water");
        click("mB");
        // The default quantity is 1000 mB; switching the unit shows the same amount as 81000
        // droplets.
        assertTrue(mc.frame(0, 0).allText().contains("81000\nDroplets"));
        retype("100");
        click("Droplets");
        // 100 droplets have no whole-mB form: the unit stays droplets.
        assertTrue(mc.frame(0, 0).allText().contains("100 droplets minecraft:water\nQuantity\n100\nDroplets"));
        retype("162");
        click("Droplets");
        // 162 droplets is 2 × 81, a whole number of mB, so the unit switches to mB and shows 2.
        assertTrue(mc.frame(0, 0).allText().contains("2 mB minecraft:water\nQuantity\n2\nmB"));
        // A quantity typed before another fluid is added stays with its row.
        retype("3");
        click("Add fluid");
        click("minecraft:water");
        assertTrue(mc.frame(0, 0).allText().contains("3 mB minecraft:water"), mc.lastFrame.allText());
        // This key press closes the fluid dialog and adds nothing: the pattern screen stays open
        // with zero fluids.
        mc.key(256, 0);
        assertFalse(mc.frame(0, 0).allText().contains("Input fluids"));
        assertTrue(mc.screen != null && mc.frame(0, 0).allText().contains("Fluids: 0"));

        // The filling pattern needs 1000 mB of water but the network holds only 500 mB, so the
        // preview lists 500 mB as missing.
        assertTrue(patterns().addOrUpdateRecipe(filling()));
        world.use(TestWorld.TERMINAL, player);
        world.tick(1);
        click("CRAFT");
        assertTrue(mc.frame(0, 0).allText().contains("Missing materials\n500 mB minecraft:water"));
        click("Start Craft");
        world.tick(1);
        // Starting the craft creates no task and takes no water from the network.
        assertTrue(tasks().isEmpty());
        assertEquals(BUCKET / 2, network.amount);
    }
}
