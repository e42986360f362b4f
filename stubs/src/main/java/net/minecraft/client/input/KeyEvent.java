// Stand-in for Minecraft's KeyEvent: a key press by GLFW key code (Escape 256, Enter 257, keypad Enter 335, Backspace 259).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {}
