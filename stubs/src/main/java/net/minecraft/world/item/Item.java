// Stand-in for Minecraft's Item: an item kind with its id, stack size, crafting remainder and hooks the mod overrides.
package net.minecraft.world.item;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final String descriptionId;
    private final int maxStackSize;
    private final Item craftingRemainder;
    public Item(Properties properties) {
        var id = Objects.requireNonNull(properties.id, "Item id not set").identifier();
        descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        maxStackSize = properties.maxStackSize;
        craftingRemainder = properties.craftingRemainder;
    }
    public Item asItem() { return this; }
    public Holder<Item> builtInRegistryHolder() { return BuiltInRegistries.ITEM.wrapAsHolder(this); }
    /**
     * The stack is ignored here, so this always gives the translatable description id; the game
     * reads the stack's item name component instead, which defaults to that same key.
     */
    public Component getName(ItemStack stack) { return Component.translatable(descriptionId); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    public Item getCraftingRemainder() { return craftingRemainder; }
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {}
    @Override public String toString() { var id = BuiltInRegistries.ITEM.getKey(this); return id == null ? descriptionId : id.toString(); }

    public interface TooltipContext { TooltipContext EMPTY = new TooltipContext() {}; }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;
        private Item craftingRemainder;
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
        public Properties stacksTo(int size) { maxStackSize = size; return this; }
        public Properties craftRemainder(Item item) { craftingRemainder = item; return this; }
    }
}
