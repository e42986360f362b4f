/*
 * Static drawing helpers shared by the picker and the monitor screen. They draw a layered panel,
 * an 18-pixel slot frame and a button sprite chosen by state.
 */
package com.welvano.client.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class TerminalStyle {
    private TerminalStyle() {
    }

    public static void panel(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h) {
        // Each fill is drawn over the previous one and inset from it; the fourth and fifth fills
        // are inset more on the top and left, so those edges get a wider band.
        g.fill(x, y, x + w, y + h, -16777216);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, -11184811);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, -1);
        g.fill(x + 4, y + 4, x + w - 2, y + h - 2, -11184811);
        g.fill(x + 4, y + 4, x + w - 4, y + h - 4, -3750202);
    }

    public static void slot(final GuiGraphicsExtractor g, final int x, final int y) {
        // Three overlapping fills offset by one pixel give the slot a border and an inner area.
        g.fill(x, y, x + 18, y + 18, -1);
        g.fill(x, y, x + 17, y + 17, -13158601);
        g.fill(x + 1, y + 1, x + 17, y + 17, -7631989);
    }

    public static void button(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h, final boolean active, final boolean hover) {
        // Inactive buttons use the disabled sprite, active hovered ones the highlighted sprite,
        // and the rest the plain sprite.
        g.blitSprite(
            RenderPipelines.GUI_TEXTURED,
            Identifier.withDefaultNamespace("widget/button" + (!active ? "_disabled" : hover ? "_highlighted" : "")),
            x, y, w, h
        );
    }
}
