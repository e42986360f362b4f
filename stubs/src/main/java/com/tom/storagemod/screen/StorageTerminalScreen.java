// Stand-in for Tom's Simple Storage's storage terminal screen.
package com.tom.storagemod.screen;

import com.tom.storagemod.menu.StorageTerminalMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Adds nothing to the shared terminal screen.
 */
public class StorageTerminalScreen extends AbstractStorageTerminalScreen<StorageTerminalMenu> {
    public StorageTerminalScreen(StorageTerminalMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
}
