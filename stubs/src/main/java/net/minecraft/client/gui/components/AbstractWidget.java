// Stand-in for Minecraft's AbstractWidget: bounds, label, active/visible, focus, tooltip and left-click (button 0) routing.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private int x, y;
    protected int width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    public boolean active = true, visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }

    public int getX() { return x; }
    public int getY() { return y; }
    public void setX(int x) { this.x = x; }
    public void setY(int y) { this.y = y; }
    public void setWidth(int width) { this.width = width; }
    public void setHeight(int height) { this.height = height; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isMouseOver(double mx, double my) { return active && visible && mx >= x && my >= y && mx < x + width && my < y + height; }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        if (!visible) return;
        extractWidgetRenderState(g, mx, my, partialTick);
        var font = Minecraft.getInstance().font;
        if (tooltip != null && isMouseOver(mx, my)) g.setTooltipForNextFrame(font, font.split(tooltip.message(), 170), mx, my);
    }
    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick);

    /**
     * The game's widget also plays its press sound on a taken click; this stub plays none.
     */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        onClick(event, doubleClick);
        return true;
    }
    public void onClick(MouseButtonEvent event, boolean doubleClick) {}
    public boolean keyPressed(KeyEvent event) { return false; }
    public boolean charTyped(CharacterEvent event) { return false; }
}
