/*
 * Drives the pattern terminal through its client screen as a player would, then checks what the
 * server saved, said and drew. open() places a terminal with a row of recipe providers and opens
 * it. The click, slot and sample helpers turn image coordinates and menu slot numbers into screen
 * clicks, ticking the server after each click so the menu can sync. Items reach the ghost grid
 * only as samples carried from the hotbar and put back. terminal always refers to the terminal
 * from the most recent open() call.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tom.storagemod.network.NetworkHandler;
import com.welvano.block.entity.MachineInputNodeBlockEntity;
import com.welvano.block.entity.MachineOutputNodeBlockEntity;
import com.welvano.block.entity.PatternTerminalBlockEntity;
import com.welvano.engine.CraftingNetwork;
import com.welvano.engine.VersionNbt;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.recipe.EncodedRecipe;
import com.welvano.recipe.MachineOutputs;
import com.welvano.registry.ModBlocks;
import com.welvano.registry.ModItems;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The pattern terminal as a player uses it: clicks, keys and typing on its screen, the server ticking between. */
class PatternTerminalTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * LEFT and TOP centre a 390 by 260 image on the screen. HOTBAR is 39 because 9 ghost slots, 3
     * result slots and the 27 main inventory slots come before it.
     */
    static final int LEFT = (Minecraft.WIDTH - 390) / 2, TOP = (Minecraft.HEIGHT - 260) / 2, HOTBAR = 39;
    final TestWorld world = new TestWorld();
    final ServerPlayer player = world.player();
    PatternTerminalBlockEntity terminal;

    /** A pattern terminal at (0, 64, z) with a row of recipe providers beside it along x, opened by the player. */
    PatternTerminalMenu open(int z, int providers) {
        BlockPos pos = new BlockPos(0, 64, z);
        terminal = world.place(pos, ModBlocks.PATTERN_TERMINAL.get());
        // Providers go at x = 1, 2, and so on beside the terminal, forming one connected row.
        for (int i = 1; i <= providers; i++) world.place(pos.offset(i, 0, 0), ModBlocks.RECIPE_PROVIDER.get());
        world.tick(1);
        player.setPos(0.5, 65, z + 1.5);
        world.use(pos, player);
        world.tick(1);
        return (PatternTerminalMenu) player.containerMenu;
    }
    /** Named machine nodes on the terminal's spot: inputs above and below, the output west of it. */
    void nodes(int z) {
        // These names are what a machine pattern's ports store, and the machine test expects
        // Furnace in first and Crusher in second.
        world.<MachineInputNodeBlockEntity>place(new BlockPos(0, 65, z), ModBlocks.MACHINE_INPUT_NODE.get()).setCustomName("Furnace in");
        world.<MachineInputNodeBlockEntity>place(new BlockPos(0, 63, z), ModBlocks.MACHINE_INPUT_NODE.get()).setCustomName("Crusher in");
        world.<MachineOutputNodeBlockEntity>place(new BlockPos(-1, 64, z), ModBlocks.MACHINE_OUTPUT_NODE.get()).setCustomName("Furnace out");
    }
    /** A click at a point of the terminal's image; button 0 left, 1 right; modifiers shift 1, alt 4. */
    void click(int x, int y, int button, int modifiers) { MC.click(LEFT + x, TOP + y, button, modifiers); world.tick(1); }
    void click(int x, int y) { click(x, y, 0, 0); }
    /** A click on menu slot n (ghost grid 0-8, results 9-11, hotbar from HOTBAR). */
    void slot(PatternTerminalMenu menu, int n, int button, int modifiers) { click(menu.getSlot(n).x + 8, menu.getSlot(n).y + 8, button, modifiers); }
    /** The stack in hotbar slot h carried onto ghost slot n as a sample, then put back. */
    void sample(PatternTerminalMenu menu, int h, int n) { slot(menu, HOTBAR + h, 0, 0); slot(menu, n, 0, 0); slot(menu, HOTBAR + h, 0, 0); }
    /**
     * Two planks in ghost slots 0 and 3, one above the other, form the sticks pattern most tests
     * save. The three planks stay in hotbar slot 0 because samples are carried back.
     */
    void planks(PatternTerminalMenu menu) {
        player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS, 3));
        sample(menu, 0, 0); sample(menu, 0, 3);
    }
    /** In an open picker, types a filter and takes the first row left. */
    void pick(String filter) { MC.type(filter); MC.click(200, 150, 0, 0); world.tick(1); }
    /** Replaces the text of a field of the open output dialog. */
    void field(int row, String text) { MC.click(350, 108 + row * 25, 0, 0); MC.key(269, 0); for (int i = 0; i < 12; i++) MC.key(259, 0); MC.type(text); }
    /**
     * Ten ticks pass after the click so that the reply and the pattern list are read after the
     * save has gone through.
     */
    void save() { click(70, 160); world.tick(10); }
    /**
     * All text the current screen draws, for contains() checks.
     */
    String shown() { return MC.frame(0, 0).allText(); }
    /**
     * The last chat message sent to the player, which carries the save, import and refusal
     * replies.
     */
    String said() { return player.lastMessage().getString(); }
    /** Machine mode, raw iron from the hotbar into the grid and an iron ingot as product, each group routed to a Furnace node. */
    void ironProcessing(PatternTerminalMenu menu) {
        player.getInventory().setItem(1, new ItemStack(Items.RAW_IRON, 8));
        player.getInventory().setItem(2, new ItemStack(Items.IRON_INGOT, 8));
        // The click at (118, 24) switches the terminal to machine mode; refusesDuplicates uses the
        // same click before its machine save.
        click(118, 24);
        // Raw iron goes into ghost slot 0 as the input and the ingot into slot 9 as the product.
        sample(menu, 1, 0); sample(menu, 2, 9);
        // Each group's node is chosen in a picker filtered by furnace, and pick() takes the first
        // match.
        click(17, 56); pick("furnace");
        click(122, 56); pick("furnace");
    }

    @Test
    void encodesSticksFromPlanksAndListsThePattern() {
        PatternTerminalMenu menu = open(4, 2);
        planks(menu);
        sample(menu, 0, 6);
        assertTrue(MC.player.containerMenu.getSlot(9).getItem().isEmpty(), "three planks in a column make nothing");
        // A right-click on ghost slot 6 removes that sample, leaving the two-plank column that
        // makes four sticks.
        slot(menu, 6, 1, 0);
        assertEquals(4, MC.player.containerMenu.getSlot(9).getItem().getCount());
        assertTrue(MC.player.containerMenu.getSlot(9).getItem().is(Items.STICK));
        save();
        // Two providers give room for two patterns, hence 1/2 after the first save.
        assertTrue(said().contains("Encoded recipe for") && said().contains("(1/2 Capacity)"), said());
        EncodedRecipe saved = terminal.getRecipes().getFirst();
        // A crafting pattern keeps the id of the vanilla recipe it matches.
        assertEquals(Identifier.withDefaultNamespace("stick"), saved.getCraftingRecipeId());
        assertTrue(shown().contains("item.minecraft.stick"));
        assertTrue(shown().contains("Patterns: 1 / 2"));
        assertEquals(3, player.getInventory().getItem(0).getCount(), "samples never take real items");
    }

    @Test
    void encodesAMachinePatternWithTwoGroupsAndAProductRule() {
        // The planks tag is bound by hand so the tag picker below has a tag to offer.
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("planks")), List.of(Items.OAK_PLANKS));
        // The named nodes exist before open(), so the terminal's node pickers can list them.
        nodes(4);
        PatternTerminalMenu menu = open(4, 1);
        ironProcessing(menu);
        slot(menu, 0, 0, 0); slot(menu, 0, 0, 0); slot(menu, 0, 1, 0); // 1 +1 +1 -1
        click(122, 24); // Output settings: a 30 s window, 5 attempts, completion cycled to the window
        field(0, "30"); field(1, "5");
        MC.click(200, 208, 0, 0); MC.click(200, 208, 0, 0);
        MC.click(200, 274, 0, 0);
        click(76, 76); pick("crusher"); // a second input group, with its node
        player.getInventory().setItem(0, new ItemStack(Items.OAK_PLANKS));
        // The plank sample lands in the second group, whose node was just picked, while the raw
        // iron stays in the first.
        sample(menu, 0, 0);
        slot(menu, 0, 0, 4); pick("#"); // Alt-click: match the planks tag
        slot(menu, 9, 0, 4); // Alt-click the product: 50 % chance per item
        // In the product's dialog, row 1 now takes the chance as a percentage, and 50 is stored as
        // 0.5.
        field(1, "50");
        MC.click(200, 208, 0, 0);
        MC.click(200, 274, 0, 0);
        save();
        assertTrue(said().contains("Encoded recipe for"), said());
        EncodedRecipe saved = terminal.getRecipes().getFirst();
        // Ports keep the order in which their groups were added.
        assertEquals(List.of("Furnace in", "Crusher in"), saved.getInputPorts().stream().map(EncodedRecipe.Port::node).toList());
        assertEquals("Furnace out", saved.getOutputPorts().getFirst().node());
        assertEquals(2, saved.getInputPorts().getFirst().items().getFirst().getCount());
        assertEquals(List.of("minecraft:planks"), saved.getInputPorts().get(1).rules());
        // Alt-clicking the product set a per-item roll at the typed chance; the other fields keep
        // the values the dialog starts with.
        assertEquals(new MachineOutputs.Rule(0.5, MachineOutputs.Roll.PER_ITEM, 0, 0, true), saved.getOutputPorts().getFirst().products().getFirst());
        assertEquals(MachineOutputs.Completion.WINDOW, saved.getMachineOutputs().completion);
        // The 30 seconds typed in the dialog are stored as 30 × 20 = 600 ticks.
        assertEquals(600, saved.getMachineOutputs().windowTicks);
        assertEquals(5, saved.getMachineOutputs().attemptLimit);
        assertTrue(shown().contains("item.minecraft.iron_ing"));
    }

    @Test
    void searchesEditsPausesAndDeletesPatterns() {
        nodes(4);
        PatternTerminalMenu menu = open(4, 2);
        planks(menu);
        save();
        click(120, 160);
        ironProcessing(menu);
        save();
        // Typing process into the search box hides the sticks pattern and leaves only the machine
        // pattern.
        click(240, 38);
        MC.type("process");
        assertFalse(shown().contains("item.minecraft.stick"));
        click(240, 60);
        assertTrue(MC.player.containerMenu.getSlot(0).getItem().is(Items.RAW_IRON), "the filtered row loads the machine pattern");
        // Clearing the search lists both patterns again, with the sticks pattern in the first row,
        // which the next click loads.
        click(240, 38); MC.key(269, 0); for (int i = 0; i < 7; i++) MC.key(259, 0);
        click(240, 60);
        // With a pattern loaded, (20, 160) switches to editing it, which the Editing pattern and
        // Update labels show.
        click(20, 160);
        assertTrue(shown().contains("Editing pattern") && shown().contains("Update"));
        // Alt-clicking ghost slot 0 opens the match picker; choosing any is stored as the rule
        // recipe, as checked below.
        slot(menu, 0, 0, 4); pick("any");
        save();
        EncodedRecipe sticks = terminal.getRecipes().getFirst();
        // Updating replaces the loaded pattern instead of adding one, so there are still two.
        assertEquals(2, terminal.getRecipes().size());
        assertEquals("recipe", sticks.getInputRules().getFirst());
        // (240, 170) pauses the selected pattern; once the pattern is paused, the same button
        // reads Activate selected, as the last test shows.
        click(240, 170);
        world.tick(10);
        assertTrue(shown().contains("[Paused] item.minecraft"));
        // A paused pattern stays in the terminal's list but drops out of what the network offers
        // for planning.
        assertFalse(CraftingNetwork.recipes(world.level, terminal.getBlockPos()).contains(sticks), "paused patterns are not offered");
        // (170, 160) deletes the selected pattern, the sticks one, leaving only the machine
        // pattern.
        click(170, 160);
        world.tick(10);
        assertEquals(1, terminal.getRecipes().size());
        assertFalse(shown().contains("item.minecraft.stick"));
        // Focus goes to the search box first, so the Escape below is pressed with the search box
        // focused.
        click(240, 38);
        MC.key(256, 0);
        assertNull(MC.screen, "Escape in the search box closes the terminal");
    }

    @Test
    void copiesTheLibraryToAnItemAndImportsItIntoAnotherNetwork() {
        PatternTerminalMenu menu = open(4, 2);
        planks(menu);
        save();
        // A blank library item in slot 5.
        player.getInventory().setItem(5, new ItemStack(ModItems.RECIPE_LIBRARY.get()));
        // Importing with only a blank library item is refused with a chat message.
        click(310, 188);
        assertEquals("Put a valid Recipe Library copy in your inventory.", said());
        // (240, 188) writes the library to an item; the copy shows up in hotbar slot 1, next to
        // the planks, and is named with its recipe count.
        click(240, 188);
        assertEquals("Recipe Library (1 recipes)", player.getInventory().getItem(1).getHoverName().getString());
        MC.key(256, 0);
        // A terminal at z = 20 forms its own network, so its library starts empty.
        open(20, 2);
        assertTrue(shown().contains("No patterns found"));
        click(310, 188);
        world.tick(10);
        // Importing uses up the copy in slot 1 and adds its pattern with the same vanilla recipe
        // id.
        assertTrue(said().startsWith("Imported 1 recipes"), said());
        assertTrue(player.getInventory().getItem(1).isEmpty());
        assertEquals(Identifier.withDefaultNamespace("stick"), terminal.getRecipes().getFirst().getCraftingRecipeId());
        assertTrue(shown().contains("item.minecraft.stick"));
        // With all 36 inventory slots full, the next copy has nowhere to go and is dropped into
        // the world.
        for (int i = 0; i < 36; i++) player.getInventory().setItem(i, new ItemStack(Items.STICK));
        click(240, 188);
        assertTrue(world.level.getDrops().getLast().stack().is(ModItems.RECIPE_LIBRARY.get()), "a full inventory drops the copy");
    }

    @Test
    void capacityGrowsWithProvidersAndASavePastItIsRefused() {
        // With no providers there is no capacity, so even the first save is refused.
        PatternTerminalMenu menu = open(4, 0);
        planks(menu);
        save();
        assertTrue(said().contains("Insufficient cluster capacity"), said());
        world.place(new BlockPos(1, 64, 4), ModBlocks.RECIPE_PROVIDER.get());
        world.tick(20);
        save();
        // One provider holds one pattern.
        assertTrue(said().contains("(1/1 Capacity)"), said());
        // Changing slot 0's rule makes a different pattern, which the full capacity refuses.
        slot(menu, 0, 0, 4); pick("any");
        save();
        assertTrue(said().contains("Insufficient cluster capacity"), said());
        assertEquals(1, terminal.getRecipes().size());
        // Seven in a row split into clusters of 3, 3 and 1, each of tier 1, not one tier-2 cluster of 7.
        for (int x = 2; x <= 7; x++) world.place(new BlockPos(x, 64, 4), ModBlocks.RECIPE_PROVIDER.get());
        world.tick(20);
        // Seven providers split into clusters of 3, 3 and 1 give room for 3 + 3 + 1 = 7 patterns.
        assertTrue(shown().contains("Patterns: 1 / 7"), shown());
        save();
        assertTrue(said().contains("(2/7 Capacity)"), said());
    }

    @Test
    void refusesDuplicatesInvalidRulesAndEmptyMachinePatterns() {
        PatternTerminalMenu menu = open(4, 2);
        planks(menu);
        save();
        // Saving the same grid a second time is refused as a duplicate.
        save();
        assertEquals("That pattern already exists in this network.", said());
        assertEquals(1, terminal.getRecipes().size());
        // Item tags are machine rules: a crafting slot asked for one keeps its rule.
        CompoundTag rule = new CompoundTag();
        rule.putInt("matchSlot", 0); rule.putString("matchRule", "minecraft:planks"); rule.put("sample", VersionNbt.save(new ItemStack(Items.OAK_PLANKS), world.level.registryAccess()));
        NetworkHandler.sendDataToServer(rule);
        // The tag carries what the picker sends for a tag match, yet in crafting mode slot 0's
        // rule stays empty.
        assertEquals("", menu.getInputRule(0));
        // Machine mode with empty groups is refused before anything else is checked.
        click(118, 24);
        save();
        assertEquals("Add ingredients and products to the input/output groups.", said());
        player.getInventory().setItem(1, new ItemStack(Items.RAW_IRON));
        player.getInventory().setItem(2, new ItemStack(Items.IRON_INGOT));
        sample(menu, 1, 0); sample(menu, 2, 9);
        // Groups with items but no chosen node are refused.
        save();
        assertEquals("Select a connected node for every nonempty group.", said());
        slot(menu, 9, 0, 4);
        // 150 in the chance field is out of range, so the dialog shows its check message instead
        // of closing.
        field(1, "150");
        MC.click(200, 208, 0, 0);
        MC.click(200, 274, 0, 0);
        assertTrue(shown().contains("Check quantity, chance and outcome numbers"));
        MC.key(256, 0);
        assertFalse(shown().contains("Check quantity"), "Escape closes the output dialog");
        // The rejected rule was never applied, so the product keeps GUARANTEED and no pattern was
        // added.
        assertEquals(MachineOutputs.Rule.GUARANTEED, menu.getOutputRule(0));
        assertEquals(1, terminal.getRecipes().size());
    }

    @Test
    void theSelectionAfterASaveIsTheSavedPattern() {
        PatternTerminalMenu menu = open(4, 2);
        planks(menu);
        save();
        // Pausing the saved pattern turns the button into Activate selected.
        click(240, 170);
        world.tick(10);
        assertTrue(shown().contains("Activate selected"));
        // The picker opens and is closed with Escape before anything is chosen.
        slot(menu, 0, 0, 4);
        MC.key(256, 0);
        assertFalse(shown().contains("Match: "), "Escape closes the picker");
        slot(menu, 0, 0, 4); pick("any");
        // The new pattern is saved active and becomes the selection, although the previous
        // selection was paused.
        save();
        PatternTerminalMenu client = (PatternTerminalMenu) MC.player.containerMenu;
        // The client's selected index points at the second stored pattern, the one just saved.
        assertEquals(terminal.getRecipes().get(1).getId(), client.getClientRecipes().get(client.getSelectedRecipeIndex()).getId());
        assertTrue(shown().contains("Pause selected"), "the new pattern is active");
    }
}
