// Stand-in for Tom's Simple Storage's NetworkHandler: carries tags between a server player's open menu and the joined client's screen (or menu).
package com.tom.storagemod.network;

import com.tom.storagemod.util.IDataReceiver;

import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

public final class NetworkHandler {
    private NetworkHandler() {}

    /** Server to client: the open screen takes it when it is a receiver, else the client's open menu. */
    public static void sendTo(ServerPlayer player, CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode == null || mc.gameMode.serverPlayer != player || mc.player == null) return;
        IDataReceiver target = mc.screen instanceof IDataReceiver s ? s : mc.player.containerMenu instanceof IDataReceiver m ? m : null;
        if (target != null) deliver(target, mc.level.registryAccess(), tag);
    }

    /** Client to server: the joined server player's open menu takes it when it is a receiver. */
    public static void sendDataToServer(CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.gameMode == null) return;
        ServerPlayer player = mc.gameMode.serverPlayer;
        if (player.containerMenu instanceof IDataReceiver target) deliver(target, player.level().registryAccess(), tag);
    }

    // A copy crosses, as a packet would: neither side shares the other's tag.
    private static void deliver(IDataReceiver target, HolderLookup.Provider registries, CompoundTag tag) {
        target.receive(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag.copy()));
    }
}
