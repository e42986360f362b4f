// Stand-in for REI's TransferHandlerRegistry: collects transfer handlers; the host hands displays to them.
package me.shedaniel.rei.api.client.registry.transfer;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.rei.api.common.display.Display;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class TransferHandlerRegistry {
    public final List<TransferHandler> handlers = new ArrayList<>();

    public void register(TransferHandler handler) { handlers.add(handler); }

    /** Host: REI's "+" button. Handlers are asked in order until one succeeds or blocks the rest. */
    public TransferHandler.Result transfer(AbstractContainerMenu menu, Display display, boolean actuallyCrafting) {
        TransferHandler.Result last = TransferHandler.Result.createNotApplicable();
        for (TransferHandler handler : handlers) {
            TransferHandler.Result result = handler.handle(new TransferHandler.Context(menu, display, actuallyCrafting));
            if (result.isApplicable()) last = result;
            if (result.isSuccessful() || result.isBlocking()) return result;
        }
        return last;
    }
}
