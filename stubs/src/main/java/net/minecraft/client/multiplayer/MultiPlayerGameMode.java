// Stand-in for Minecraft's MultiPlayerGameMode: the client's menu actions, handled as the server handles their packets (on the joined server player's open menu).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

public class MultiPlayerGameMode {
    public final ServerPlayer serverPlayer;

    public MultiPlayerGameMode(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }

    private AbstractContainerMenu open(int containerId) {
        AbstractContainerMenu menu = serverPlayer.containerMenu;
        return menu.containerId == containerId && menu.stillValid(serverPlayer) ? menu : null;
    }
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = open(containerId);
        if (menu != null && menu.clickMenuButton(serverPlayer, buttonId)) menu.broadcastChanges();
    }
    /**
     * Ignores player: the game also applies the click to that player's own menu before sending it,
     * while here only the server menu changes.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = open(containerId);
        if (menu == null) return;
        menu.clicked(slotId, button, input, serverPlayer);
        menu.broadcastChanges();
    }
}
