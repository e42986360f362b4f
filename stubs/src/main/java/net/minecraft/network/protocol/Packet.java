// Stand-in for Minecraft's Packet: a message for the other side; nothing here delivers one.
package net.minecraft.network.protocol;

public interface Packet<T> {}
