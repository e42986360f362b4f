// Stand-in for Minecraft's Player: inventory, open menu, messages shown to the player (kept for reading) and dropping items.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Prediction;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    /** Overlay and chat messages sent to this player, oldest first. */
    private final List<Component> messages = new ArrayList<>();

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
        inventoryMenu = new InventoryMenu(inventory);
        containerMenu = inventoryMenu;
    }

    public Component getName() { return Component.literal(name); }
    public Inventory getInventory() { return inventory; }
    public boolean mayBuild() { return true; }

    public OptionalInt openMenu(MenuProvider provider) { return OptionalInt.empty(); }
    public void closeContainer() { containerMenu = inventoryMenu; }

    public void sendOverlayMessage(Component message) { messages.add(message); }
    public Component lastMessage() { return messages.isEmpty() ? null : messages.getLast(); }

    /** The stack lands at the player's feet (in the level's drop list). */
    public void drop(ItemStack stack, boolean throwRandomly, Prediction prediction) { drop(stack, throwRandomly); }
    public void drop(ItemStack stack, boolean throwRandomly) { if (!stack.isEmpty()) level().addDrop(position(), stack.copy()); }
}
