// Stand-in for the NeoForge/Forge mod discovery and registry firing, plus the starts' report of what got registered.
package host;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.spongepowered.asm.mixin.MixinEnvironment;

import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.transfer.TransferHandlerRegistry;
import me.shedaniel.rei.forge.REIPluginClient;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeTransferRegistration;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class LoaderStart {
    final JarFile jar; final String modId;

    /** Opens the class-path jar that holds the loader's metadata file and reads the mod id from it. */
    LoaderStart(String metadata) throws Exception {
        URL url = ClassLoader.getSystemResource(metadata);
        if (url == null || !url.getProtocol().equals("jar")) throw new IllegalStateException("No mod jar with " + metadata + " on the class path");
        String s = url.toString();
        jar = new JarFile(Path.of(URI.create(s.substring(4, s.indexOf("!/")))).toFile());
        Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(jar.getInputStream(jar.getJarEntry(metadata)).readAllBytes(), StandardCharsets.UTF_8));
        if (!m.find()) throw new IllegalStateException(metadata + " names no modId");
        modId = m.group(1);
        com.siphon.api.SiphonFluidApi.rowUnit = com.siphon.api.SiphonNetwork.DROPLETS_PER_MB; // Siphon under these loaders counts mB
        // The storage mod is a dependency that comes with the stand-ins: its common part initialises before this mod is constructed.
        new com.tom.storagemod.StorageMod().onInitialize();
    }

    /** The jar's mod class: the one whose @Mod names this mod. */
    <A extends Annotation> Class<?> modClass(Class<A> annotation, Function<A, String> id) throws Exception {
        return annotated(annotation).stream().filter(c -> id.apply(c.getAnnotation(annotation)).equals(modId)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + modId + "\") class in " + jar.getName()));
    }

    /** The jar's classes carrying the annotation: a class file that names the annotation is loaded and checked. */
    List<Class<?>> annotated(Class<? extends Annotation> annotation) throws Exception {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        List<Class<?>> found = new ArrayList<>();
        for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
            String name = e.nextElement().getName();
            if (!name.endsWith(".class")) continue;
            if (!new String(jar.getInputStream(jar.getJarEntry(name)).readAllBytes(), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
            Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, ClassLoader.getSystemClassLoader());
            if (c.isAnnotationPresent(annotation)) found.add(c);
        }
        return found;
    }

    /** The viewers' part on these loaders: they create the jar's classes carrying their plugin annotations. */
    void viewers() throws Exception {
        for (Class<?> c : annotated(JeiPlugin.class)) jei((IModPlugin) c.getConstructor().newInstance());
        for (Class<?> c : annotated(REIPluginClient.class)) rei((REIClientPlugin) c.getConstructor().newInstance());
        for (Class<?> c : annotated(EmiEntrypoint.class)) emi((EmiPlugin) c.getConstructor().newInstance());
    }

    /** Each viewer's plugin registers its transfer handlers, which are printed, shared by the three starts. */
    static void jei(IModPlugin plugin) {
        var r = new IRecipeTransferRegistration(); plugin.registerRecipeTransferHandlers(r);
        r.handlers.forEach(h -> System.out.println("JEI transfer handler: " + h.getClass().getName() + " for " + h.getContainerClass().getSimpleName() + " from " + plugin.getClass().getName()));
    }
    static void rei(REIClientPlugin plugin) {
        var r = new TransferHandlerRegistry(); plugin.registerTransferHandlers(r);
        r.handlers.forEach(h -> System.out.println("REI transfer handler: " + h.getClass().getName() + " from " + plugin.getClass().getName()));
    }
    static void emi(EmiPlugin plugin) {
        var r = new EmiRegistry(); plugin.register(r);
        r.handlers.forEach((type, h) -> System.out.println("EMI recipe handler: " + h.getClass().getName() + " for " + BuiltInRegistries.MENU.getKey(type) + " from " + plugin.getClass().getName()));
    }

    /** The registries in the order the game fills them: a later one's suppliers may read an earlier one's entries. */
    public static void fireRegistries(BiConsumer<ResourceKey<? extends Registry<?>>, Registry<?>> fire) {
        fire.accept(Registries.BLOCK, BuiltInRegistries.BLOCK);
        fire.accept(Registries.ITEM, BuiltInRegistries.ITEM);
        fire.accept(Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        fire.accept(Registries.MENU, BuiltInRegistries.MENU);
        fire.accept(Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB);
    }

    private static List<Identifier> ids(Registry<?> registry, String modId) { return registry.keySet().stream().filter(id -> id.getNamespace().equals(modId)).toList(); }
    private static Object platform(String name) throws Exception { return Class.forName("com.welvano.platform." + name).getField("INSTANCE").get(null); }

    void report(String loader) throws Exception { report(loader, modId, jar.getName()); }

    /** What the mod registered (its own namespace only), shared by the three starts. */
    static void report(String loader, String modId, String source) throws Exception {
        // Loads every mixin target now, so a mixin that cannot apply ends the start even if its target has not been used yet.
        MixinEnvironment.getCurrentEnvironment().audit();
        System.out.println(loader + " start: mod " + modId + " from " + source);
        List<Identifier> blocks = ids(BuiltInRegistries.BLOCK, modId), items = ids(BuiltInRegistries.ITEM, modId), types = ids(BuiltInRegistries.BLOCK_ENTITY_TYPE, modId), menus = ids(BuiltInRegistries.MENU, modId);
        System.out.println("Blocks (" + blocks.size() + "): " + blocks);
        System.out.println("Items (" + items.size() + "): " + items);
        System.out.println("Block entity types (" + types.size() + "): " + types);
        System.out.println("Menus (" + menus.size() + "):");
        for (Identifier id : menus) System.out.println("  " + id + " -> " + (MenuScreens.getConstructor(BuiltInRegistries.MENU.getValue(id)) != null ? "screen registered" : "no screen"));
        for (Identifier id : ids(BuiltInRegistries.CREATIVE_MODE_TAB, modId)) {
            List<Identifier> shown = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id).getDisplayItems().stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem())).toList();
            System.out.println("Creative tab " + id + " (" + shown.size() + "): " + shown);
        }
        for (String p : List.of("PlatformItemAccess", "PlatformFluidAccess", "PlatformTerminalStacks"))
            System.out.println(p + ".INSTANCE = " + platform(p).getClass().getName());
    }
}
