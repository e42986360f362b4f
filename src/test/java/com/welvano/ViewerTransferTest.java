/*
 * Each test gets its own world and player, since JUnit Jupiter makes a new instance per test
 * method, while TestWorld.boot starts the mod only once per JVM. The constructor has each of the
 * three plugins register its transfer handler into an empty JEI, REI or EMI registry. transfer
 * places a pattern terminal, opens it for the player and hands the client-side menu to one
 * viewer's handler. The assertions then read the server-side menu straight after the call, with no
 * tick in between, so a test passes only if the handler's result has reached the server's grid by
 * the time the call returns.
 */
package com.welvano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvano.compat.emi.FabricateEmiPlugin;
import com.welvano.compat.jei.FabricateJeiPlugin;
import com.welvano.compat.rei.FabricateReiPlugin;
import com.welvano.menu.PatternTerminalMenu;
import com.welvano.registry.ModBlocks;

import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.stack.EmiStack;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.api.common.category.CategoryIdentifier;
import me.shedaniel.rei.api.common.display.Display;
import me.shedaniel.rei.api.common.entry.EntryIngredient;
import me.shedaniel.rei.api.common.entry.EntryStack;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Each viewer's registered handler, with the pattern terminal open on the stand-in client and server. */
class ViewerTransferTest {
    static final Identifier STICK = Identifier.withDefaultNamespace("stick"), SMELT = Identifier.withDefaultNamespace("iron_ingot_from_smelting");
    /**
     * Built before the constructor body runs, so the player already stands beside the terminal
     * spot when the handlers are registered.
     */
    final TestWorld world = new TestWorld();
    final ServerPlayer player = world.player();
    final IRecipeTransferRegistration jei = new IRecipeTransferRegistration();
    final TransferHandlerRegistry rei = new TransferHandlerRegistry();
    final EmiRegistry emi = new EmiRegistry();
    /**
     * Both are replaced on every transfer call, so each assertion looks at the terminal opened by
     * the transfer just before it.
     */
    PatternTerminalMenu server, client;

    ViewerTransferTest() {
        new FabricateJeiPlugin().registerRecipeTransferHandlers(jei);
        new FabricateReiPlugin().registerTransferHandlers(rei);
        new FabricateEmiPlugin().register(emi);
    }

    /** Opens a fresh pattern terminal and hands it one recipe through one viewer. */
    private void transfer(Consumer<PatternTerminalMenu> viewer) {
        // At z = 2, off the storage line that TestWorld lays along x at z = 0, and one block from
        // the player at (0.5, 65, 1.5). Each call places the block at this same spot again.
        BlockPos pos = new BlockPos(0, 64, 2);
        world.place(pos, ModBlocks.PATTERN_TERMINAL.get());
        world.use(pos, player);
        // After use, the server player's open menu is the pattern terminal, and the joined
        // client's player holds its client counterpart.
        server = (PatternTerminalMenu) player.containerMenu;
        client = (PatternTerminalMenu) Minecraft.getInstance().player.containerMenu;
        viewer.accept(client);
    }

    private void assertSticksGrid(String viewer) {
        assertFalse(server.isMachineMode(), viewer);
        // The 3-wide grid puts the two planks of the stick recipe in a column at slots 0 and 3.
        // Every other grid slot must be air, and slot 9 holds the result.
        for (int i = 0; i < 9; i++) assertEquals(i == 0 || i == 3 ? Items.OAK_PLANKS : Items.AIR, server.getSlot(i).getItem().getItem(), viewer + " slot " + i);
        // ItemStack.matches also checks the count, so the result must be the recipe's 4 sticks,
        // not 1.
        assertTrue(ItemStack.matches(new ItemStack(Items.STICK, 4), server.getSlot(9).getItem()), viewer);
    }

    private void assertSmeltingDraft(String viewer) {
        assertTrue(server.isMachineMode(), viewer);
        assertEquals(Items.RAW_IRON, server.getSlot(0).getItem().getItem(), viewer);
        assertEquals(Items.IRON_INGOT, server.getSlot(9).getItem().getItem(), viewer);
        // A machine draft must also carry a rule for output 0; only its presence is checked.
        assertNotNull(server.getOutputRule(0), viewer);
    }

    /**
     * Uses the stick recipe that TestWorld put into the recipe manager, and fails the test if it
     * is absent.
     */
    private RecipeHolder<?> stickRecipe() { return world.server.getRecipeManager().byKey(ResourceKey.create(Registries.RECIPE, STICK)).orElseThrow(); }
    private static IRecipeSlotsView smeltingSlots() {
        return new IRecipeSlotsView(List.of(new IRecipeSlotView(RecipeIngredientRole.INPUT, List.of(new ItemStack(Items.RAW_IRON))), new IRecipeSlotView(RecipeIngredientRole.OUTPUT, List.of(new ItemStack(Items.IRON_INGOT)))));
    }
    private static Display display(String category, Identifier id, List<EntryIngredient> in, List<EntryIngredient> out) { return new Display(CategoryIdentifier.of(Identifier.withDefaultNamespace(category)), in, out, Optional.of(id)); }
    private static List<EntryIngredient> entry(ItemStack stack) { return List.of(EntryIngredient.of(EntryStack.of(stack))); }

    @Test
    void craftingRecipesFillTheGridAndResult() {
        // The slot view is empty, so the grid and result can only come from the recipe itself.
        transfer(menu -> jei.transfer(menu, stickRecipe(), new IRecipeSlotsView(List.of()), Minecraft.getInstance().player, true));
        assertSticksGrid("JEI");
        // The REI display and the EMI recipe below list no ingredients, so only the recipe id can
        // give the handler the stick recipe.
        transfer(menu -> rei.transfer(menu, display("plugins/crafting", STICK, List.of(), List.of()), true));
        assertSticksGrid("REI");
        transfer(menu -> emi.craft(menu, new EmiRecipe(VanillaEmiRecipeCategories.CRAFTING, STICK, List.of(), List.of())));
        assertSticksGrid("EMI");
    }

    @Test
    void machineRecipesBecomeMachineDrafts() {
        // TestWorld's recipe data holds only the stick recipe, so SMELT cannot be resolved there.
        // The draft has to be built from the listed raw iron input and iron ingot output.
        transfer(menu -> jei.transfer(menu, "smelting", smeltingSlots(), Minecraft.getInstance().player, true));
        assertSmeltingDraft("JEI");
        transfer(menu -> rei.transfer(menu, display("plugins/smelting", SMELT, entry(new ItemStack(Items.RAW_IRON)), entry(new ItemStack(Items.IRON_INGOT))), true));
        assertSmeltingDraft("REI");
        transfer(menu -> emi.craft(menu, new EmiRecipe(new EmiRecipeCategory(Identifier.withDefaultNamespace("smelting")), SMELT, List.of(EmiStack.of(new ItemStack(Items.RAW_IRON))), List.of(EmiStack.of(new ItemStack(Items.IRON_INGOT))))));
        assertSmeltingDraft("EMI");
    }

    @Test
    void aTransferWhileAnotherMenuIsOpenSendsNothing() {
        transfer(menu -> {
            // The client now has its inventory menu open, while the handlers are still given the
            // pattern terminal's menu. This checks that the handlers go by the player's current
            // menu rather than by the menu they receive.
            Minecraft.getInstance().player.containerMenu = Minecraft.getInstance().player.inventoryMenu;
            jei.transfer(menu, stickRecipe(), new IRecipeSlotsView(List.of()), Minecraft.getInstance().player, true);
            rei.transfer(menu, display("plugins/crafting", STICK, List.of(), List.of()), true);
            assertFalse(emi.craft(menu, new EmiRecipe(VanillaEmiRecipeCategories.CRAFTING, STICK, List.of(), List.of())));
        });
        // All ten slots, the nine grid slots plus the result at 9, must stay empty on the server.
        for (int i = 0; i < 10; i++) assertTrue(server.getSlot(i).getItem().isEmpty(), "slot " + i);
    }
}
