// Stand-in for Minecraft's Screen: size, title, its widgets, focus, and input routing (Escape = 256 closes; keys and characters go to the focused widget).
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    /** Sets the size and (re)builds the widgets, as opening the screen or resizing the window does. */
    public void init(int width, int height) {
        minecraft = Minecraft.getInstance(); font = minecraft.font; this.width = width; this.height = height;
        children.clear(); focused = null;
        init();
    }
    protected void init() {}
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); return widget; }
    protected void setInitialFocus(AbstractWidget widget) { setFocused(widget); }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : children) widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : children) if (widget.mouseClicked(event, doubleClick)) { setFocused(widget); return true; }
        return false;
    }
    /**
     * These return false without reaching any widget; the game's screen passes releases, drags and
     * scrolls on to its children.
     */
    public boolean mouseReleased(MouseButtonEvent event) { return false; }
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    /**
     * Only Escape is handled here; the game's screen also moves focus with Tab and the arrow keys.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 256) { onClose(); return true; }
        return focused != null && focused.keyPressed(event);
    }
    public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }

    public void onClose() { minecraft.setScreen(null); }
    public void removed() {}
}
