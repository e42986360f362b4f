/*
 * Extends the storage terminal screen so that items the network can craft show up in its item list
 * and can be ordered through a craft-order modal. Recipes arrive in the "fabricate_recipes" tag of
 * received data. They are decoded into the recipe list and a set of output keys, and each search
 * update merges those outputs into the client item list. Slot drawing and clicks check that key
 * set to mark craftable rows and open the modal. The modal is created at the end of init; while it
 * is visible it is drawn after the screen and gets the first claim on scrolls, clicks, keys and
 * typed characters.
 */
package com.welvano.mixin;

import com.welvano.client.screen.CraftModalHost;
import com.welvano.client.screen.CraftOrderModal;
import com.welvano.client.screen.TerminalCraftables;
import com.welvano.engine.ItemStackKey;
import com.welvano.engine.VersionNbt;
import com.welvano.recipe.EncodedRecipe;
import com.tom.storagemod.inventory.StoredItemStack;
import com.tom.storagemod.inventory.TerminalItemStack;
import com.tom.storagemod.menu.StorageTerminalMenu;
import com.tom.storagemod.screen.AbstractStorageTerminalScreen;
import com.tom.storagemod.screen.PlatformContainerScreen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;

import org.joml.Matrix3x2fStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbstractStorageTerminalScreen.class, remap = false)
public abstract class AbstractStorageTerminalScreenMixin<T extends StorageTerminalMenu> extends PlatformContainerScreen<T> implements CraftModalHost {
    @Shadow
    protected int slotIDUnderMouse;

    //for merging craftables into item list
    @Shadow
    private boolean refreshItemList;
    @Shadow
    private Comparator<StoredItemStack> sortComp;

    //for merging craftables into item list
    @Inject(method = "updateSearch", at = @At("HEAD"))
    private void fabricate$mergeCraftables(CallbackInfo ci) {
        // Skipped while the client list is still null, so nothing is merged before the menu holds
        // one.
        List<TerminalItemStack> list = this.getMenu().itemListClient;
        if (list == null) {
            return;
        }
        // Outputs are rebuilt from the current recipes on every search, so a recipe sync shows up
        // at the next updateSearch.
        List<ItemStack> outputs = fabricate$recipes.stream().flatMap(r -> r.getRequestableOutputs().stream()).toList();
        List<TerminalItemStack> merged = TerminalCraftables.merge(list, this.getMenu().itemList, outputs);
        // This compares object identity: the list is replaced and a refresh flagged only when
        // merge hands back a different list object.
        if (merged != list) {
            // When the menu is in no-sort mode, the comparator is first swapped for the
            // frozenOrder built from the currently sorted client list.
            if (this.getMenu().noSort) this.sortComp = TerminalCraftables.frozenOrder(this.getMenu().itemListClientSorted);
            this.getMenu().itemListClient = merged;
            this.refreshItemList = true;
        }
    }

    // Crafting-order state.
    @Unique
    private final List<EncodedRecipe> fabricate$recipes = new ArrayList<>();
    @Unique
    private CraftOrderModal fabricate$craftModal;

    @Unique
    private final Set<ItemStackKey> fabricate$craftableItems = new HashSet<>();

    public AbstractStorageTerminalScreenMixin(final T container, final Inventory playerInventory, final Component title) {
        super(container, playerInventory, title);
    }

    @Inject(method = "init", remap = true, at = @At("TAIL"))
    private void fabricate$onInit(final CallbackInfo ci) {
        // The cast through Object lets the mixin class pass itself as the target screen type it is
        // merged into.
        fabricate$craftModal = new CraftOrderModal((AbstractStorageTerminalScreen<?>) (Object) this, this.getMenu());
    }

    @Inject(method = "receive", at = @At("HEAD"))
    private void fabricate$onReceive(final ValueInput input, final CallbackInfo ci) {
        // A missing flat tag becomes an empty compound, so neither branch below runs.
        CompoundTag tag = input.read(VersionNbt.FLAT).orElseGet(CompoundTag::new);

        // Preview data that arrives before the modal exists is dropped.
        if (tag.contains("fabricate_preview") && fabricate$craftModal != null) {
            fabricate$craftModal.receive(tag);
        }

        // Decoding needs the client level's registry access, so recipes are ignored until a level
        // is loaded.
        if (tag.contains("fabricate_recipes") && this.minecraft != null && this.minecraft.level != null) {
            ListTag list = tag.getListOrEmpty("fabricate_recipes");
            List<EncodedRecipe> recipes = new ArrayList<>();
            // The key set is rebuilt inside the loop, while the recipes are collected in a local
            // list and swapped into the field only after the loop.
            fabricate$craftableItems.clear();
            for (int i = 0; i < list.size(); ++i) {
                EncodedRecipe r = EncodedRecipe.load(list.getCompoundOrEmpty(i), this.minecraft.level.registryAccess());
                recipes.add(r);
                for (ItemStack output : r.getRequestableOutputs()) {
                    fabricate$craftableItems.add(new ItemStackKey(output));
                }
            }
            fabricate$recipes.clear();
            fabricate$recipes.addAll(recipes);
            refreshItemList = true; // eagerly merge craftables
        }
    }

    //hide the quantity label on zero-count rows
    @Inject(method = "drawStackSize", at = @At("HEAD"), cancellable = true)
    private void fabricate$hideZero(final GuiGraphicsExtractor graphics, final Font font, final long quantity, final int x, final int y, final CallbackInfo ci) {
        if (quantity == 0) ci.cancel();
    }

    @Inject(method = "mouseScrolled", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$blockScroll(final double mouseX, final double mouseY, final double scrollX, final double scrollY, final CallbackInfoReturnable<Boolean> cir) {
        if (fabricate$craftModal != null && fabricate$craftModal.isVisible()) {
            // Setting a return value cancels the terminal's own scrolling while the modal is
            // visible, whatever the modal returns.
            cir.setReturnValue(fabricate$craftModal.mouseScrolled(mouseX, mouseY, scrollY));
        }
    }

    //mark craftable rows: + on stocked rows, CRAFT over a dimmed empty one
    @Inject(method = "drawSlot", at = @At("TAIL"))
    private void fabricate$onDrawSlot(final GuiGraphicsExtractor guiGraphics, final StorageTerminalMenu.SlotStorage slot, final int mouseX, final int mouseY, final CallbackInfoReturnable<Boolean> cir) {
        if (slot == null || slot.stack == null) return;
        int sx = slot.xDisplayPosition;
        int sy = slot.yDisplayPosition;
        // An empty craftable row gets a translucent dark fill over its 16 by 16 slot and a small
        // "CRAFT" label near its lower-left corner.
        if (slot.stack.getQuantity() == 0 && fabricate$craftableItems.contains(new ItemStackKey(slot.stack.getStack()))) {
            guiGraphics.nextStratum(); //above items
            guiGraphics.fill(sx, sy, sx + 16, sy + 16, 0x55000000);
            var pose = guiGraphics.pose();
            // Push and pop keep the translate and scale from carrying over into later drawing.
            pose.pushMatrix();
            pose.translate(sx + 1, sy + 10);
            pose.scale(0.55f, 0.55f);
            guiGraphics.text(this.font, "CRAFT", 0, 0, 0xFF00E5FF, true);
            pose.popMatrix();
        } else if (fabricate$craftableItems.contains(new ItemStackKey(slot.stack.getStack()))) {
            guiGraphics.nextStratum();
            var pose = guiGraphics.pose();
            pose.pushMatrix();
            pose.translate(sx + 11, sy + 1);
            pose.scale(0.6f, 0.6f);
            guiGraphics.text(this.font, "+", 0, 0, 0xFF00E5FF, true);
            pose.popMatrix();
        }
    }

    @Inject(method = "mouseClicked", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$onMouseClicked(final MouseButtonEvent event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Unlike scrolling, a click the modal does not handle falls through to the slot checks and
        // the terminal.
        if (fabricate$craftModal != null && fabricate$craftModal.isVisible()) {
            //consume clicks the modal handles
            if (fabricate$craftModal.mouseClicked(mouseX, mouseY, button)) {
                cir.setReturnValue(true);
                return;
            }
        }
        // A negative id means the mouse is over no storage slot.
        if (slotIDUnderMouse >= 0) {
            var slot = this.getMenu().getSlotByID(slotIDUnderMouse);
            if (slot != null && slot.stack != null) {
                if (slot.stack.getQuantity() == 0 && fabricate$craftableItems.contains(new ItemStackKey(slot.stack.getStack()))) {
                    if (fabricate$craftModal != null) fabricate$craftModal.open(slot.stack.getStack()); //fake zero-qty craft row
                    // The click is consumed even when the modal is null, so the empty row is never
                    // handled by the terminal.
                    cir.setReturnValue(true);
                    return;
                }
                // Stocked rows need Alt or Ctrl, so a plain click still reaches the terminal's
                // normal handling.
                if (fabricate$craftableItems.contains(new ItemStackKey(slot.stack.getStack())) && (event.hasAltDown() || event.hasControlDown())) {
                    if (fabricate$craftModal != null) fabricate$craftModal.open(slot.stack.getStack());
                    cir.setReturnValue(true);
                    return;
                }
            }
        }
    }

    @Inject(method = "extractRenderState", remap = true, at = @At("TAIL"))
    private void fabricate$onRender(final GuiGraphicsExtractor guiGraphics, final int mouseX, final int mouseY, final float partialTick, final CallbackInfo ci) {
        // Injected at the tail so the modal is drawn over everything the screen has already drawn.
        if (fabricate$craftModal != null && fabricate$craftModal.isVisible()) {
            fabricate$craftModal.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Inject(method = "keyPressed", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$onKeyPressed(final KeyEvent keyEvent, final CallbackInfoReturnable<Boolean> cir) {
        int keyCode = keyEvent.key();
        int scanCode = keyEvent.keycode();
        int modifiers = keyEvent.modifiers();
        // Keys are consumed only when the modal reports it handled them; otherwise the terminal's
        // own key handling runs.
        if (fabricate$craftModal != null && fabricate$craftModal.isVisible()
                && fabricate$craftModal.keyPressed(keyCode, scanCode, modifiers)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "charTyped", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$onCharTyped(final CharacterEvent characterEvent, final CallbackInfoReturnable<Boolean> cir) {
        // The modal is always given zero modifiers for typed characters.
        char codePoint = (char) characterEvent.codepoint();
        int modifiers = 0;
        if (fabricate$craftModal != null && fabricate$craftModal.isVisible()
                && fabricate$craftModal.charTyped(codePoint, modifiers)) {
            cir.setReturnValue(true);
        }
    }

    @Override
    public CraftOrderModal fabricate$getModal() {
        return fabricate$craftModal;
    }
}
