/*
 * Wraps a class_4587 pose and passes it to every fill, text, texture and tooltip call, so callers
 * can draw through one object. The constructor copies the client instance, item renderer, font and
 * window width and height into inherited fields. This lets the super helpers used by blit and the
 * tooltip methods run without the object being shown. renderItem applies the same pose to the
 * model-view stack instead of passing it.
 */
package com.welvano.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5481;

public final class LegacyGuiGraphics extends class_437 {

    private final class_4587 pose;

    public LegacyGuiGraphics(class_4587 pose) {
        super(class_2561.method_43473());
        this.pose = pose;
        // Fill in the screen state so the inherited drawing helpers can be used without opening a screen
        this.field_22787 = class_310.method_1551();
        // These fields are read from the client instance stored just above, so field_22787 must be
        // assigned first.
        this.field_22788 = this.field_22787.method_1480();
        this.field_22793 = this.field_22787.field_1772;
        // Width and height are read once here, so a later change in window size is not seen by
        // this object.
        this.field_22789 = this.field_22787.method_22683().method_4486();
        this.field_22790 = this.field_22787.method_22683().method_4502();
    }

    public class_4587 pose() {
        return this.pose;
    }

    public void flush() {
        this.field_22787.method_22940().method_23000().method_22993();
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        class_332.method_25294(this.pose, x1, y1, x2, y2, color);
    }

    /**
     * Draws four one-pixel fills along the edges of a w by h box; with x=10 and w=5 the left edge
     * covers x 10 to 11 and the right edge covers 14 to 15. Each corner is filled twice.
     */
    public void renderOutline(int x, int y, int w, int h, int color) {
        this.fill(x, y, x + w, y + 1, color);
        this.fill(x, y + h - 1, x + w, y + h, color);
        this.fill(x, y, x + 1, y + h, color);
        this.fill(x + w - 1, y, x + w, y + h, color);
    }

    /**
     * The three drawString overloads differ only in the text type; each picks the shadowed or
     * plain font method and returns that method's int result.
     */
    public int drawString(class_327 f, String s, int x, int y, int color, boolean shadow) {
        return shadow ? f.method_1720(this.pose, s, x, y, color) : f.method_1729(this.pose, s, x, y, color);
    }

    public int drawString(class_327 f, class_2561 s, int x, int y, int color, boolean shadow) {
        return shadow ? f.method_30881(this.pose, s, x, y, color) : f.method_30883(this.pose, s, x, y, color);
    }

    public int drawString(class_327 f, class_5481 s, int x, int y, int color, boolean shadow) {
        return shadow ? f.method_27517(this.pose, s, x, y, color) : f.method_27528(this.pose, s, x, y, color);
    }

    public void drawCenteredString(class_327 font, String text, int x, int y, int color) {
        class_332.method_25300(this.pose, font, text, x, y, color);
    }

    public void blit(class_2960 texture, int x, int y, int u, int v, int w, int h) {
        // The texture is bound to slot 0 first because the inherited method_25302 call takes no
        // texture argument.
        RenderSystem.setShaderTexture(0, texture);
        super.method_25302(this.pose, x, y, u, v, w, h);
    }

    public void renderItem(class_1799 item, int x, int y) {
        // The item renderer does not take a pose, so apply it to the model-view stack for the duration of the call
        class_4587 modelView = RenderSystem.getModelViewStack();
        modelView.method_22903();
        // Multiplies the pose's current matrix onto the newly pushed model-view entry, so the item
        // is drawn at x,y after the pose's transform.
        modelView.method_34425(this.pose.method_23760().method_23761());
        RenderSystem.applyModelViewMatrix();
        this.field_22787.method_1480().method_4023(item, x, y);
        // Popping and then applying again restores the model-view matrix the caller had before
        // this method.
        modelView.method_22909();
        RenderSystem.applyModelViewMatrix();
    }

    public void renderItemDecorations(class_327 font, class_1799 item, int x, int y) {
        // Unlike renderItem, this call does not apply the pose.
        this.field_22787.method_1480().method_4025(font, item, x, y);
    }

    /**
     * The font argument is not used by any of the three renderTooltip overloads.
     */
    public void renderTooltip(class_327 font, List<class_5481> text, int x, int y) {
        super.method_25417(this.pose, text, x, y);
    }

    public void renderTooltip(class_327 font, class_1799 item, int x, int y) {
        super.method_25409(this.pose, item, x, y);
    }

    public void renderTooltip(class_327 font, class_2561 text, int x, int y) {
        super.method_25424(this.pose, text, x, y);
    }
}
