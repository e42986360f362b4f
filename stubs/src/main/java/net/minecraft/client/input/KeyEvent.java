// Stand-in for Minecraft's KeyEvent: a key press in the stand-ins' numbering (Escape 41, Return 40, keypad Enter 88, Backspace 42).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) {}
