// Stand-in for REI's TransferHandler: moves a shown display into the open menu, with its Context and Result.
package me.shedaniel.rei.api.client.registry.transfer;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface TransferHandler {
    Result handle(Context context);

    /** actuallyCrafting false asks only whether the transfer would work (REI's button check). */
    record Context(AbstractContainerMenu getMenu, Display getDisplay, boolean isActuallyCrafting) {}

    final class Result {
        private final boolean applicable, successful; private final Component error; private boolean blocking;
        private Result(boolean applicable, boolean successful, Component error) { this.applicable = applicable; this.successful = successful; this.error = error; }
        public static Result createNotApplicable() { return new Result(false, false, null); }
        public static Result createFailed(Component error) { return new Result(true, false, error); }
        public static Result createSuccessful() { return new Result(true, true, null); }
        public Result blocksFurtherHandling(boolean blocking) { this.blocking = blocking; return this; }
        public boolean isApplicable() { return applicable; }
        public boolean isSuccessful() { return successful; }
        public boolean isBlocking() { return blocking; }
    }
}
