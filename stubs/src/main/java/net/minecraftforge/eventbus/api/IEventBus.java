// Stand-in for Forge's IEventBus: listeners by event class, posted by the host (host.LoaderBus implements it).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T> void addListener(Class<T> type, Consumer<T> listener);
    <T> T post(T event);
}
