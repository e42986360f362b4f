// Stand-in for the NeoForge and Forge event bus implementations: one mod event bus the loader hosts post events on.
package host;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class LoaderBus implements net.neoforged.bus.api.IEventBus, net.minecraftforge.eventbus.api.IEventBus {
    private record Listener(Class<?> type, Consumer<Object> action) {}
    private final List<Listener> listeners = new ArrayList<>();

    @Override public <T> void addListener(Class<T> type, Consumer<T> listener) { listeners.add(new Listener(type, e -> listener.accept(type.cast(e)))); }
    /** Delivers the event to every listener of its class or a supertype, in the order they were added. */
    @Override public <T> T post(T event) {
        for (Listener l : List.copyOf(listeners)) if (l.type().isInstance(event)) l.action().accept(event);
        return event;
    }
    /** Adds each static method of the class marked with the loader's @SubscribeEvent, for the event type it takes. */
    public void subscribe(Class<?> subscriber, Class<? extends Annotation> marker) {
        for (Method m : subscriber.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(marker) || !Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1) continue;
            m.setAccessible(true);
            addListener(m.getParameterTypes()[0], e -> {
                try { m.invoke(null, e); }
                catch (InvocationTargetException x) { throw x.getCause() instanceof RuntimeException r ? r : new IllegalStateException(x.getCause()); }
                catch (IllegalAccessException x) { throw new IllegalStateException(x); }
            });
        }
    }
}
