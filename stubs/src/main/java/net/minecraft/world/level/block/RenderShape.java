// Stand-in for Minecraft's RenderShape: how a block would be drawn (nothing draws here).
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, MODEL }
