// Stand-in for REI's REIClientPlugin: a client plugin that registers transfer handlers.
package me.shedaniel.rei.api.client.plugins;

import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;

public interface REIClientPlugin {
    default void registerTransferHandlers(TransferHandlerRegistry registry) {}
}
