// Stand-in for NeoForge's IEventBus: listeners by event class, posted by the host (host.LoaderBus implements it).
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T> void addListener(Class<T> type, Consumer<T> listener);
    <T> T post(T event);
}
