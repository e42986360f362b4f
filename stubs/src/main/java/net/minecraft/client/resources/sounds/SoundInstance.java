// Stand-in for Minecraft's SoundInstance: a sound the client is asked to play.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {}
