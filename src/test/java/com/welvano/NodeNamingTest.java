/*
 * Exercises naming and rotating machine nodes on the smelting setup built by smelter(), which
 * places a furnace with an input node on top and an output node below and saves one routed pattern
 * whose ports name those nodes. Each test drives the client through the shared Minecraft instance
 * by using items, typing, clicking and pressing keys. It then reads the server-side block
 * entities, the saved pattern and the player's last chat message. The fields player, patterns, in
 * and out are filled by smelter(), so every test but the tooltip one calls it first; the tooltip
 * test sets player itself.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.welvano.MachineNodeTest.FURNACE;
import static com.welvano.MachineNodeTest.IN;
import static com.welvano.MachineNodeTest.OUT;
import static com.welvano.MachineNodeTest.PATTERNS;
import static com.welvano.MachineNodeTest.PROVIDER;

import com.tom.storagemod.Content;
import com.tom.storagemod.network.NetworkHandler;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.client.screen.NodeNameScreen;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class NodeNamingTest {
    final TestWorld world = new TestWorld();
    /**
     * Client handle used to type, click and read what the open screen draws; tests compare
     * mc.screen with null to see whether a screen is open.
     */
    final Minecraft mc = Minecraft.getInstance();
    ServerPlayer player;
    PatternTerminalBlockEntity patterns;
    MachineInputNodeBlockEntity in;
    MachineOutputNodeBlockEntity out;

    /** Storage with raw iron, a pattern terminal and provider, a furnace with an input node placed on top and an output node below, and the smelting pattern saved as the terminal saves it. */
    void smelter(MachineOutputs.Rule rule, MachineOutputs outputs) {
        patterns = MachineNodeTest.line(world, ModBlocks.PATTERN_TERMINAL.get(), Blocks.FURNACE, new ItemStack(Items.RAW_IRON, 8));
        player = world.player();
        use(ModItems.MACHINE_INPUT_NODE.get(), FURNACE, Direction.UP, false);
        use(ModItems.MACHINE_OUTPUT_NODE.get(), FURNACE, Direction.DOWN, false);
        in = (MachineInputNodeBlockEntity) world.level.getBlockEntity(IN);
        out = (MachineOutputNodeBlockEntity) world.level.getBlockEntity(OUT);
        // The ports read the nodes' names right after placement, so the pattern starts out holding
        // their default names; the rename tests rely on those stored names being rewritten.
        EncodedRecipe recipe = EncodedRecipe.routed(null, "Iron", List.of(new EncodedRecipe.Port(in.getCustomName(), List.of(new ItemStack(Items.RAW_IRON)))),
                List.of(new EncodedRecipe.Port(out.getCustomName(), List.of(new ItemStack(Items.IRON_INGOT)), List.of(), List.of(rule))));
        recipe.setMachineOutputs(outputs);
        world.tick(1);
        // The save has to succeed, so a broken setup fails here instead of somewhere confusing
        // later in the test.
        assertTrue(patterns.addOrUpdateRecipe(recipe));
    }

    /** The player uses the item on a face of the block, sneaking or not. */
    void use(Item item, BlockPos pos, Direction face, boolean sneaking) {
        // Set on every call, so a sneaking use never leaves the player sneaking for the next one.
        player.setShiftKeyDown(sneaking);
        ItemStack stack = new ItemStack(item);
        // A new stack goes into the context and the hit is aimed at the block's centre on the
        // given face, so the player needs nothing in hand.
        item.useOn(new UseOnContext(world.level, player, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false)));
    }

    /** Right-click on the node with a configurator, type the name and press Return. */
    void rename(Item configurator, BlockPos node, String name) {
        use(configurator, node, Direction.NORTH, false);
        mc.type(name);
        mc.key(257, 0);
    }

    /**
     * Gives an empty string when no screen is open, so contains() checks fail instead of throwing.
     */
    String screen() { return mc.screen == null ? "" : mc.frame(0, 0).allText(); }
    /**
     * smelter() saves exactly one pattern, so the first entry is the one under test.
     */
    EncodedRecipe pattern() { return patterns.getRecipes().getFirst(); }
    String lastMessage() { return player.lastMessage().getString(); }

    /** The player orders ingots at the storage terminal and closes it. */
    void order(int amount) {
        world.order(player, Items.IRON_INGOT, amount, 0);
        // Closing the terminal leaves no menu open before the next use or rename.
        player.closeContainer();
    }

    /** Ticks the server while the furnace turns each raw iron put in into the given number of ingots. */
    void run(int ticks, int ingots) { MachineNodeTest.run(world, ticks, () -> ingots); }

    @Test
    void renamingANodeThroughTheScreenRenamesThePatternThatUsesIt() {
        smelter(MachineOutputs.Rule.GUARANTEED, new MachineOutputs());
        use(ModItems.CONFIGURATOR_TOOL.get(), IN, Direction.NORTH, false);
        assertInstanceOf(NodeNameScreen.class, mc.screen);
        // The default name carries the node's block position.
        assertTrue(screen().contains("Name machine node") && screen().contains("Input Node (1, 67, 0)"));
        mc.type("Smelter In");
        mc.click(250, 205, 0, 0); // Save
        // Saving closes the screen.
        assertNull(mc.screen);
        assertEquals("Smelter In", in.getCustomName());
        // The rename reaches the saved pattern: its one input port now points at the new name, and
        // the terminal offers only that name as an input node.
        assertEquals(List.of("Smelter In"), pattern().getInputPorts().stream().map(EncodedRecipe.Port::node).toList());
        assertEquals(List.of("Smelter In"), patterns.getAvailableInputNodeNames());
    }

    @Test
    void nameRules() {
        smelter(MachineOutputs.Rule.GUARANTEED, new MachineOutputs());
        rename(ModItems.CONFIGURATOR_TOOL.get(), IN, "Smelter");
        // A second input node on the same network, away from the furnace, starting with its
        // position-based default name.
        BlockPos second = new BlockPos(1, 64, 2);
        world.place(second, ModBlocks.MACHINE_INPUT_NODE.get());
        MachineInputNodeBlockEntity other = (MachineInputNodeBlockEntity) world.level.getBlockEntity(second);
        // The storage mod's configurator opens the same screen; a name another input node uses is refused there.
        rename(Content.INVENTORY_CONFIGURATOR, second, "Smelter");
        assertTrue(screen().contains("That name is already used on this network")); // the label is cut to its 246 pixels
        // The refusal leaves the second node's name as it was.
        assertEquals("Input Node (1, 64, 2)", other.getCustomName());
        // Names the screen cannot type but a client could send are dropped without a reply.
        for (String bad : List.of("", "  ", "a".repeat(65), "Line\nbreak", "§cRed")) {
            CompoundTag tag = new CompoundTag();
            tag.putString("node_name", bad);
            // Each tag goes out as the name screen would send it, while that screen is still open
            // for the second node.
            NetworkHandler.sendDataToServer(tag);
        }
        // With no reply, the screen stays open and the name is untouched.
        assertInstanceOf(NodeNameScreen.class, mc.screen);
        assertEquals("Input Node (1, 64, 2)", other.getCustomName());
        mc.key(256, 0); // Escape
        assertNull(mc.screen);
        // Escape closes the screen without saving, so nothing typed earlier is applied.
        assertEquals("Input Node (1, 64, 2)", other.getCustomName());
        // An output node may share an input node's name.
        rename(Content.INVENTORY_CONFIGURATOR, OUT, "Smelter");
        // The output rename shows in the pattern, and the input side keeps the Smelter name from
        // the first rename; the duplicate check did not block the output node.
        assertEquals("Smelter", out.getCustomName());
        assertEquals("Smelter", pattern().getOutputNodeName());
        assertEquals("Smelter", pattern().getInputNodeName());
    }

    @Test
    void aRenameDuringAStochasticJobKeepsItsRetriesOnTheRenamedNodes() {
        // Completion waits for a 20-tick window, and the product rule gives a 0.5 chance per
        // stack. A step can therefore end with nothing and has to retry.
        MachineOutputs window = new MachineOutputs();
        window.completion = MachineOutputs.Completion.WINDOW;
        window.windowTicks = 20;
        smelter(new MachineOutputs.Rule(0.5, MachineOutputs.Roll.PER_STACK, 0, 0, true), window);
        order(1);
        // Five ticks with no yield leave the job running, so the renames below happen in the
        // middle of the job.
        run(5, 0);
        assertFalse(in.isIdle());
        // Both nodes are renamed while busy; the retries that follow must find them under their
        // new names.
        rename(ModItems.CONFIGURATOR_TOOL.get(), IN, "Smelter In");
        rename(ModItems.CONFIGURATOR_TOOL.get(), OUT, "Smelter Out");
        run(40, 0); // attempts that yield nothing make the step retry
        // Once each raw iron yields one ingot, the job ends and its single ingot reaches the
        // chest.
        run(40, 1);
        assertTrue(patterns.getTaskManager().getActiveTasks().isEmpty());
        assertEquals(1, world.count(TestWorld.CHEST, Items.IRON_INGOT));
    }

    @Test
    void sneakUsingTheInventoryConfiguratorTurnsBlocksButNotABusyNode() {
        smelter(MachineOutputs.Rule.GUARANTEED, new MachineOutputs());
        // A second provider north of the first joins it, so one sneak-use turns both.
        BlockPos next = PROVIDER.relative(Direction.NORTH);
        world.place(next, ModBlocks.RECIPE_PROVIDER.get());
        var facing = BlockStateProperties.HORIZONTAL_FACING;
        Direction before = world.level.getBlockState(PROVIDER).getValue(facing);
        // Sneaking with the configurator rotates the block instead of opening the name screen.
        use(Content.INVENTORY_CONFIGURATOR, PROVIDER, Direction.UP, true);
        // Both providers turn one step clockwise from the first one's old facing.
        assertEquals(before.getClockWise(), world.level.getBlockState(PROVIDER).getValue(facing));
        assertEquals(before.getClockWise(), world.level.getBlockState(next).getValue(facing));
        assertEquals("Facing: " + before.getClockWise().getName(), lastMessage());

        order(1);
        world.tick(3);
        use(Content.INVENTORY_CONFIGURATOR, IN, Direction.UP, true);
        assertEquals("Cancel this node's job before rotating it.", lastMessage());
        // The refused rotation leaves the node facing down, toward the furnace it sits on.
        assertEquals(Direction.DOWN, world.level.getBlockState(IN).getValue(BlockStateProperties.FACING));
        run(40, 1);
        // After one ingot is delivered the node is idle again, and the same sneak-use turns it
        // from down to north.
        assertTrue(in.isIdle());
        use(Content.INVENTORY_CONFIGURATOR, IN, Direction.UP, true);
        assertEquals(Direction.NORTH, world.level.getBlockState(IN).getValue(BlockStateProperties.FACING));
        assertEquals("Facing: north", lastMessage());
    }

    @Test
    void theConfiguratorsTooltipSaysWhatItDoes() {
        // Only a terminal is placed, and player is set here because smelter() is not called.
        world.place(PATTERNS, ModBlocks.PATTERN_TERMINAL.get());
        player = world.player();
        player.getInventory().setItem(0, new ItemStack(ModItems.CONFIGURATOR_TOOL.get()));
        // Opening the terminal puts up a screen whose frame can report the tooltip under the
        // cursor.
        world.use(PATTERNS, player);
        world.tick(1);
        List<String> tooltip = mc.frame(160, 290).tooltip; // the first hotbar slot
        // The tooltip list keeps each line's formatting prefix, so the expected strings include
        // it.
        assertTrue(tooltip.contains("§7Right-click a Machine Node to inspect or rename it."));
        assertTrue(tooltip.contains("§8Use Tom's Inventory Configurator to name machine nodes."));
    }
}
