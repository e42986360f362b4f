// Stand-in for Minecraft's MouseButtonInfo: a mouse button (GLFW numbering: left = 0, right = 1) with its modifier bits (shift 1, control 2, alt 4).
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {}
