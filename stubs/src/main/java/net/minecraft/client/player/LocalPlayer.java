// Stand-in for Minecraft's LocalPlayer: the client's player, a copy of a server player; closing its menu closes the server's.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) { super(level, serverPlayer.getName().getString()); this.serverPlayer = serverPlayer; }

    @Override public ClientLevel level() { return (ClientLevel) super.level(); }
    /** Asks the server to close the menu; the server's close comes back and shuts the screen. */
    @Override public void closeContainer() { serverPlayer.closeContainer(); super.closeContainer(); }
}
