// Stand-in for Minecraft's Button: a labelled widget that runs its action when clicked, or on Return/keypad Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }
    public interface CreateNarration {}
    protected static final CreateNarration DEFAULT_NARRATION = new CreateNarration() {};
    protected final OnPress onPress;

    /**
     * The narration argument is ignored here; the game's button keeps it for narration.
     */
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) { super(x, y, width, height, message); this.onPress = onPress; }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public void onPress() { onPress.onPress(this); }
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(); }
    /**
     * Neither a key press nor a click plays the press sound here, as the game's button does.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!active || !visible || !isFocused() || event.key() != 257 && event.key() != 335 && event.key() != 32) return false;
        onPress();
        return true;
    }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        g.blitSprite(RenderPipelines.GUI_TEXTURED, Identifier.withDefaultNamespace(!active ? "widget/button_disabled" : isMouseOver(mx, my) ? "widget/button_highlighted" : "widget/button"), getX(), getY(), width, height);
        g.centeredText(Minecraft.getInstance().font, getMessage().getString(), getX() + width / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public static class Builder {
        private final Component message; private final OnPress onPress; private int x, y, width = 150, height = 20;
        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Button build() { return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
    }
}
