/*
 * Binds each menu type to the screen class that draws it on the client, using the menu types
 * stored in ModMenus by the main initializer, so those fields must already be set when this runs.
 */
package com.welvano.fabric;

import com.welvano.client.screen.NodeNameScreen;
import com.welvano.client.screen.PatternTerminalScreen;
import com.welvano.client.screen.ProcessingManagerScreen;
import com.welvano.registry.ModMenus;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.gui.screens.MenuScreens;

public class FabricateFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Each factory gets the menu, the player inventory and the title, and passes them straight
        // to the matching screen constructor.
        MenuScreens.register(ModMenus.NODE_NAME.get(),
                (menu, inventory, title) -> new NodeNameScreen(menu, inventory, title));
        MenuScreens.register(ModMenus.PROCESSING_MANAGER.get(),
                (menu, inventory, title) -> new ProcessingManagerScreen(menu, inventory, title));
        MenuScreens.register(ModMenus.PATTERN_TERMINAL.get(),
                (menu, inventory, title) -> new PatternTerminalScreen(menu, inventory, title));
    }
}
