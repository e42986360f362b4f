// Stand-in for Minecraft's SoundManager: plays nothing, keeps the sounds asked for.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    public void play(SoundInstance sound) { played.add(sound); }
}
