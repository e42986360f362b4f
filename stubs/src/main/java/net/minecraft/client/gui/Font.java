// Stand-in for Minecraft's Font: every character 6 pixels wide (the stand-in metric), word wrapping, and nothing drawn.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public int width(String text) { return text.length() * 6; }
    public String plainSubstrByWidth(String text, int width) { return text.substring(0, Math.min(text.length(), Math.max(0, width) / 6)); }

    /** Wraps at spaces (a word longer than the width is cut) and at line breaks. */
    public List<FormattedCharSequence> split(Component text, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= width || line.isEmpty() && width(word) <= width) { line = next; continue; }
                if (!line.isEmpty()) lines.add(FormattedCharSequence.forward(line));
                for (line = word; width(line) > width; line = line.substring(Math.max(1, width / 6))) lines.add(FormattedCharSequence.forward(line.substring(0, Math.max(1, width / 6))));
            }
            lines.add(FormattedCharSequence.forward(line));
        }
        return lines;
    }
}
