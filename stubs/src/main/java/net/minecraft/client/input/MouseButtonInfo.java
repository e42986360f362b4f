// Stand-in for Minecraft's MouseButtonInfo: a mouse button (left = 1, right = 2) with its modifier bits (shift 1, control 2, alt 4).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
