// Stand-in for Minecraft's MouseButtonEvent: where the pointer is and which button with which modifiers.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
    public boolean hasShiftDown() { return (buttonInfo.modifiers() & 1) != 0; }
    public boolean hasControlDown() { return (buttonInfo.modifiers() & 2) != 0; }
    public boolean hasAltDown() { return (buttonInfo.modifiers() & 4) != 0; }
}
