/*
 * Makes the crafting terminal screen hand every click and key press to a visible craft modal and
 * report it as handled. The modal's own return value is ignored, unlike in the general terminal
 * mixin, where unhandled clicks and keys fall through. The modal comes from the CraftModalHost the
 * screen is expected to implement.
 */
package com.welvano.mixin;

import com.welvano.client.screen.CraftModalHost;
import com.welvano.client.screen.CraftOrderModal;
import com.tom.storagemod.screen.CraftingTerminalScreen;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//while the craft modal is open, it takes every click and key press
@Mixin(value = CraftingTerminalScreen.class, remap = false)
public abstract class CraftingTerminalScreenMixin {
    @Inject(method = "mouseClicked", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$click(final MouseButtonEvent event, final boolean doubleClick, final CallbackInfoReturnable<Boolean> cir) {
        double x = event.x();
        double y = event.y();
        int button = event.button();
        // The cast assumes this screen implements CraftModalHost; on a screen that does not, it
        // throws ClassCastException.
        CraftOrderModal modal = ((CraftModalHost) this).fabricate$getModal();
        if (modal != null && modal.isVisible()) {
            modal.mouseClicked(x, y, button);
            // Returning true here cancels the crafting terminal's own click handling, including
            // its crafting grid, while the modal is visible.
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", remap = true, at = @At("HEAD"), cancellable = true)
    private void fabricate$key(final KeyEvent event, final CallbackInfoReturnable<Boolean> cir) {
        int key = event.key();
        int scan = event.keycode();
        int mods = event.modifiers();
        CraftOrderModal modal = ((CraftModalHost) this).fabricate$getModal();
        if (modal != null && modal.isVisible()) {
            modal.keyPressed(key, scan, mods);
            cir.setReturnValue(true);
        }
    }
}
