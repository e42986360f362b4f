// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, but keeps the text (at screen position) and tooltip of one frame so a run can read what a screen shows; like the game, it skips text whose colour has zero alpha.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y) {}
    static { System.setProperty("joml.nounsafe", "true"); } // JOML's Unsafe use makes JDK 25 print warnings into every run
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    public final List<Text> texts = new ArrayList<>();
    public final List<String> tooltip = new ArrayList<>();

    public Matrix3x2fStack pose() { return pose; }
    public void nextStratum() {}
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void outline(int x, int y, int w, int h, int color) {}
    public void item(ItemStack stack, int x, int y) {}
    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text.isEmpty() || color >>> 24 == 0) return;
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, Math.round(at.x), Math.round(at.y)));
    }
    public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text.getString(), x, y, color, shadow); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, text.text(), x, y, color, shadow); }
    public void centeredText(Font font, String text, int x, int y, int color) { text(font, text, x - font.width(text) / 2, y, color, true); }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) { tooltip.clear(); lines.forEach(l -> tooltip.add(l.text())); }
    public void setTooltipForNextFrame(Font font, Component text, int x, int y) { setTooltipForNextFrame(font, font.split(text, Integer.MAX_VALUE), x, y); }

    /** All text of the frame, one drawn string per line, in drawing order. */
    public String allText() { return String.join("\n", texts.stream().map(Text::text).toList()); }
}
