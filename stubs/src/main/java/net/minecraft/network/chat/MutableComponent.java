// Stand-in for Minecraft's MutableComponent: a literal text or a translation key with arguments.
package net.minecraft.network.chat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MutableComponent implements Component {
    private static Map<String, String> lang;
    private final String text, key;
    private final Object[] args;
    MutableComponent(String text, String key, Object[] args) { this.text = text; this.key = key; this.args = args; }

    public String getString() {
        if (text != null) return text;
        String pattern = lang().getOrDefault(key, key);
        Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
        // String.format takes any Java specifier, while Minecraft's translation parser knows only
        // %s, %n$s and %%.
        try { return String.format(pattern, shown); } catch (java.util.IllegalFormatException e) { return pattern; }
    }
    @Override public boolean equals(Object o) { return o instanceof MutableComponent c && java.util.Objects.equals(text, c.text) && java.util.Objects.equals(key, c.key) && Arrays.equals(args, c.args); }
    @Override public int hashCode() { return java.util.Objects.hash(text, key, Arrays.hashCode(args)); }
    @Override public String toString() { return text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }

    /** The mod's English lang file: a flat JSON object of string keys and values. */
    private static synchronized Map<String, String> lang() {
        if (lang != null) return lang;
        lang = new HashMap<>();
        // Only this one file is read, so keys from the game or other mods stay untranslated.
        try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream("assets/fabricate_tss_addon/lang/en_us.json")) {
            if (in == null) return lang;
            String str = "\"((?:[^\"\\\\]|\\\\.)*)\"";
            Matcher m = Pattern.compile(str + "\\s*:\\s*" + str).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) lang.put(unescape(m.group(1)), unescape(m.group(2)));
        } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        return lang;
    }
    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') { b.append(c); continue; }
            char n = s.charAt(++i);
            // The escapes \b, \f and \r come out as the bare letter here, unlike in a JSON parser.
            switch (n) { case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'u' -> { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; } default -> b.append(n); }
        }
        return b.toString();
    }
}
