// Stand-in for NeoForge's DeferredRegister: queues named suppliers and registers them when its registry's RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey; private final String modid;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) { this.registryKey = registryKey; this.modid = modid; }
    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) { return new DeferredRegister<>(key, modid); }
    public static Blocks createBlocks(String modid) { return new Blocks(modid); }
    public static Items createItems(String modid) { return new Items(modid); }

    protected Identifier id(String name) { return Identifier.fromNamespaceAndPath(modid, name); }
    protected <I extends T, H extends DeferredHolder<T, I>> H add(H holder, Supplier<? extends I> sup) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        // NeoForge throws IllegalArgumentException for a name already queued; this stub keeps
        // both, since holders here compare by identity.
        entries.put(holder, sup);
        return holder;
    }
    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> sup) { return add(DeferredHolder.create(registryKey, id(name)), sup); }

    /**
     * NeoForge throws IllegalStateException if this is called a second time; this stub adds
     * another listener instead, which would register the entries again.
     */
    public void register(IEventBus bus) { bus.addListener(RegisterEvent.class, this::addEntries); }
    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        entries.forEach((holder, sup) -> bind(holder, Registry.register(registry, holder.getId(), sup.get())));
    }
    @SuppressWarnings("unchecked")
    private static <T> void bind(DeferredHolder<T, ?> holder, T value) { ((DeferredHolder<T, T>) holder).value = value; }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String modid) { super(Registries.BLOCK, modid); }
        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> func, Supplier<BlockBehaviour.Properties> props) {
            // The properties carry the block's key, as the game requires before a block is built.
            return add(new DeferredBlock<B>(ResourceKey.create(Registries.BLOCK, id(name))), () -> func.apply(props.get().setId(ResourceKey.create(Registries.BLOCK, id(name)))));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String modid) { super(Registries.ITEM, modid); }
        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> func, Supplier<Item.Properties> props) {
            return add(new DeferredItem<I>(ResourceKey.create(Registries.ITEM, id(name))), () -> func.apply(props.get().setId(ResourceKey.create(Registries.ITEM, id(name)))));
        }
        public DeferredItem<BlockItem> registerSimpleBlockItem(String name, Supplier<? extends Block> block) {
            return registerItem(name, p -> new BlockItem(block.get(), p), Item.Properties::new);
        }
    }
}
