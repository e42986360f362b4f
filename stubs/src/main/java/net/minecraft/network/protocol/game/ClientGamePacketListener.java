// Stand-in for Minecraft's ClientGamePacketListener: the client side that applies game packets (only a type argument here).
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
