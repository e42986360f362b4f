// Stand-in for Tom's Simple Storage's crafting terminal screen: the terminal screen, which declares its own click and key handling (the mod's mixin injects there).
package com.tom.storagemod.screen;

import com.tom.storagemod.menu.StorageTerminalMenu;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftingTerminalScreen extends AbstractStorageTerminalScreen<StorageTerminalMenu> {
    public CraftingTerminalScreen(StorageTerminalMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return super.mouseClicked(event, doubleClick); }
    @Override public boolean keyPressed(KeyEvent event) { return super.keyPressed(event); }
}
