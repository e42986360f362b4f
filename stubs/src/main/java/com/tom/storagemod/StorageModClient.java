// Stand-in for Tom's Simple Storage's client entry: gives the terminal menu its screen.
package com.tom.storagemod;

import com.tom.storagemod.screen.StorageTerminalScreen;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

public class StorageModClient implements ClientModInitializer {
    @Override public void onInitializeClient() { MenuScreens.register(Content.TERMINAL_MENU, StorageTerminalScreen::new); }
}
