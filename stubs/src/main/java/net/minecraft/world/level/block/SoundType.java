// Stand-in for Minecraft's SoundType: named block sound sets (no sounds play here).
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone"), WOOD = new SoundType("wood"), METAL = new SoundType("metal");
}
