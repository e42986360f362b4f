// Stand-in for the Fabric loader's start: reads fabric.mod.json from the class path, runs the main, client and viewer entrypoints, prints what got registered.
package host;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tom.storagemod.StorageMod;
import com.tom.storagemod.StorageModClient;

import dev.emi.emi.api.EmiPlugin;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import mezz.jei.api.IModPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricStart {
    public static void main(String[] args) throws Exception {
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json"))) {
            try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { mods.add(new JsonParser().parse(in).getAsJsonObject()); }
        }
        if (mods.isEmpty()) throw new IllegalStateException("No fabric.mod.json on the class path");
        mods.forEach(m -> FabricLoader.getInstance().addMod(m.get("id").getAsString()));
        // The storage mod is a dependency that comes with the stand-ins: its own main entrypoint runs first.
        new StorageMod().onInitialize();
        for (JsonObject mod : mods) for (String name : entrypoints(mod, "main")) ((ModInitializer) create(name)).onInitialize();
        new StorageModClient().onInitializeClient();
        for (JsonObject mod : mods) for (String name : entrypoints(mod, "client")) ((ClientModInitializer) create(name)).onInitializeClient();

        for (JsonObject mod : mods) LoaderStart.report("Fabric", mod.get("id").getAsString(), "fabric.mod.json");
        // The viewers load their plugins from the entrypoints they own, after the client has started.
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "jei_mod_plugin")) LoaderStart.jei((IModPlugin) create(name));
            for (String name : entrypoints(mod, "rei_client")) LoaderStart.rei((REIClientPlugin) create(name));
            for (String name : entrypoints(mod, "emi")) LoaderStart.emi((EmiPlugin) create(name));
        }
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(kind)) return List.of();
        List<String> names = new ArrayList<>();
        for (JsonElement e : all.getAsJsonArray(kind)) names.add(e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString());
        return names;
    }
    // A missing or broken entrypoint class ends the start with its exception.
    private static Object create(String name) throws Exception { return Class.forName(name).getConstructor().newInstance(); }
}
