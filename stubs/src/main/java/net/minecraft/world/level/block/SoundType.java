// Stand-in for Minecraft's SoundType: named block sound sets (no sounds play here).
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType METAL = new SoundType("metal");
}
