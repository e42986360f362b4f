// Stand-in Forge loader: finds the @Mod class in the Forge jar, constructs it in its loading context, fires the registry and client setup events, loads the viewer plugins, prints the result.
package host;

import java.util.Arrays;
import java.util.List;
import com.tom.storagemod.StorageModClient;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;

public final class ForgeStart {
    public static void main(String[] args) throws Exception {
        LoaderStart start = new LoaderStart("META-INF/mods.toml");
        ModList.get().mods.addAll(List.of(start.modId, "toms_storage", "siphon"));
        LoaderBus modBus = new LoaderBus();
        Class<?> modClass = start.modClass(Mod.class, Mod::value);
        FMLJavaModLoadingContext.set(new FMLJavaModLoadingContext(modBus));
        modClass.getConstructor().newInstance();
        // Only mod-bus subscribers: they hear the registry and setup events; the game events a game-bus one would hear never fire here.
        for (Class<?> c : start.annotated(Mod.EventBusSubscriber.class)) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (s.modid().equals(start.modId) && s.bus() == Mod.EventBusSubscriber.Bus.MOD && Arrays.asList(s.value()).contains(Dist.CLIENT)) modBus.subscribe(c, SubscribeEvent.class);
        }
        LoaderStart.fireRegistries((key, registry) -> modBus.post(new RegisterEvent(key, registry)));
        // The storage mod's client part initialises before this mod's client events.
        new StorageModClient().onInitializeClient();
        modBus.post(new FMLClientSetupEvent()).runWork();
        start.report("Forge");
        start.viewers();
    }
}
