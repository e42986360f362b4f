// Stand-in NeoForge loader: finds the @Mod class in the NeoForge jar, constructs it with a mod event bus, fires the registry and screen events, loads the viewer plugins, prints the result.
package host;

import java.util.Arrays;
import java.util.List;
import com.tom.storagemod.StorageModClient;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class NeoForgeStart {
    public static void main(String[] args) throws Exception {
        LoaderStart start = new LoaderStart("META-INF/neoforge.mods.toml");
        // The mods a NeoForge instance would list: this one and those whose stand-ins ship in the stubs jar.
        ModList.get().mods.addAll(List.of(start.modId, "toms_storage", "siphon"));
        LoaderBus bus = new LoaderBus();
        Class<?> modClass = start.modClass(Mod.class, Mod::value);
        construct(modClass, bus);
        for (Class<?> c : start.annotated(EventBusSubscriber.class)) {
            EventBusSubscriber s = c.getAnnotation(EventBusSubscriber.class);
            if (s.modid().equals(start.modId) && Arrays.asList(s.value()).contains(Dist.CLIENT)) bus.subscribe(c, SubscribeEvent.class);
        }
        LoaderStart.fireRegistries((key, registry) -> bus.post(new RegisterEvent(key, registry)));
        // The storage mod's client part initialises before this mod's client events.
        new StorageModClient().onInitializeClient();
        bus.post(new RegisterMenuScreensEvent());
        start.report("NeoForge");
        start.viewers();
    }

    /** A NeoForge mod constructor may take the mod event bus, or nothing. */
    private static void construct(Class<?> modClass, IEventBus bus) throws Exception {
        try { modClass.getConstructor(IEventBus.class).newInstance(bus); }
        catch (NoSuchMethodException e) { modClass.getConstructor().newInstance(); }
    }
}
