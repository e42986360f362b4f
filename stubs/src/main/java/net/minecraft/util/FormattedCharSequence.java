// Stand-in for Minecraft's FormattedCharSequence: one line of laid-out text; here it keeps its plain text.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
    static FormattedCharSequence forward(String text) { return () -> text; }
}
