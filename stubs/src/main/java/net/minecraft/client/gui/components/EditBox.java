// Stand-in for Minecraft's EditBox: a text field that takes typed characters and editing keys while focused (GLFW codes: Backspace 259, Delete 261, Right 262, Left 263, Home 268, End 269).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, highlight;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); this.font = font; }

    public String getValue() { return value; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; cursor = highlight = value.length(); changed(); }
    public void setMaxLength(int length) { maxLength = length; if (value.length() > length) setValue(value); }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setHighlightPos(int pos) { highlight = Math.clamp(pos, 0, value.length()); }
    private void changed() { if (responder != null) responder.accept(value); }

    /** Replaces the selection (cursor to highlight) with the text, cut to what the length limit leaves room for. */
    public void insertText(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        text = text.substring(0, Math.min(text.length(), maxLength - value.length() + (to - from)));
        value = value.substring(0, from) + text + value.substring(to);
        cursor = highlight = from + text.length();
        changed();
    }
    private void delete(int step) {
        if (cursor == highlight) highlight = Math.clamp(cursor + step, 0, value.length());
        if (cursor != highlight) insertText("");
    }
    private void moveTo(int pos) { cursor = highlight = Math.clamp(pos, 0, value.length()); }

    @Override public boolean charTyped(CharacterEvent event) {
        int c = event.codepoint();
        if (!isFocused() || !visible || c < 32 || c == 127 || c == 167) return false;
        insertText(Character.toString(c));
        return true;
    }
    /**
     * Only these six keys act; unlike the game's EditBox, Shift does not extend the selection and
     * Control gives no word moves, select-all or clipboard.
     */
    @Override public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !visible) return false;
        switch (event.key()) {
            case 259 -> delete(-1);
            case 261 -> delete(1);
            case 262 -> moveTo(cursor + 1);
            case 263 -> moveTo(cursor - 1);
            case 268 -> moveTo(0);
            case 269 -> moveTo(value.length());
            default -> { return false; }
        }
        return true;
    }
    /**
     * Clicks and drawing both assume the value starts at the left edge, unscrolled, with 6-pixel
     * characters; the game's box measures with the font and scrolls to the cursor.
     */
    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { moveTo((int) (event.x() - getX() - 4) / 6); }

    @Override protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
        g.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (value.isEmpty() && !isFocused() && hint != null) g.text(font, hint, getX() + 4, getY() + (height - 8) / 2, 0xFF808080, true);
        else g.text(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, getY() + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
