// Stand-in for Minecraft's ServerPlayer: opens server menus, hands them to the client hook, and keeps them in sync each tick.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** The client side of the connection; the client stand-in sets it to build its menu and screen. */
    public interface ClientHook {
        void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title);
        default void menuClosed(ServerPlayer player, AbstractContainerMenu menu) {}
    }
    public static ClientHook clientHook;
    private int containerCounter;

    /** The player joins the level at once (as on login) and stands at its origin. */
    public ServerPlayer(ServerLevel level, String name) { super(level, name); level.players().add(this); }

    @Override public ServerLevel level() { return (ServerLevel) super.level(); }

    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        if (clientHook != null) clientHook.menuOpened(this, menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }
    @Override public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        menu.removed(this);
        super.closeContainer();
        if (menu != inventoryMenu && clientHook != null) clientHook.menuClosed(this, menu);
    }
    /** As each server tick: the open menu syncs its changes, and closes once no longer valid. */
    public void tick() {
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }
}
