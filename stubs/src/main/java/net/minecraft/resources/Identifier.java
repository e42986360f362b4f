// Stand-in for Minecraft's Identifier: a namespaced id "namespace:path".
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public record Identifier(String namespace, String path) {
    public static final Codec<Identifier> CODEC = Codec.STRING.comapFlatMap(s -> { Identifier id = tryParse(s); return id != null ? DataResult.success(id) : DataResult.error(() -> "Not a valid id: " + s); }, Identifier::toString);
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid id: " + namespace + ":" + path);
    }
    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }
    /**
     * Text that starts with a colon fails here, since the empty namespace is rejected; Minecraft
     * gives it the default namespace.
     */
    public static Identifier parse(String text) { int i = text.indexOf(':'); return i < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, i), text.substring(i + 1)); }
    /** Null when the text is no valid id. */
    public static Identifier tryParse(String text) { try { return parse(text); } catch (IllegalArgumentException e) { return null; } }
    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    @Override public String toString() { return namespace + ":" + path; }
}
