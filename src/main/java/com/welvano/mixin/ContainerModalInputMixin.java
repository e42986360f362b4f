/*
 * While a visible craft modal is open, mouse release and drag events on a container screen are
 * reported as handled, so the container's own handling is skipped. Screens that do not implement
 * CraftModalHost pass through unchanged.
 */
package com.welvano.mixin;

import com.welvano.client.screen.CraftModalHost;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

//swallows mouse release and drag on the container while the craft modal is open
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerModalInputMixin {
    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void fabricate$release(final MouseButtonEvent event, final CallbackInfoReturnable<Boolean> cir) {
        // The null check comes before isVisible because the modal is null until the terminal
        // screen's init has run.
        if (this instanceof CraftModalHost host && host.fabricate$getModal() != null && host.fabricate$getModal().isVisible()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void fabricate$drag(final MouseButtonEvent event, final double dx, final double dy, final CallbackInfoReturnable<Boolean> cir) {
        if (this instanceof CraftModalHost host && host.fabricate$getModal() != null && host.fabricate$getModal().isVisible()) {
            cir.setReturnValue(true);
        }
    }
}
