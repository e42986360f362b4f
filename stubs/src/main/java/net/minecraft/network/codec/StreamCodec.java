// Stand-in for Minecraft's StreamCodec: writes a value to a network buffer and reads it back.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
    void encode(B buf, V value);
    V decode(B buf);
    static <B, V> StreamCodec<B, V> of(java.util.function.BiConsumer<B, V> encoder, java.util.function.Function<B, V> decoder) {
        return new StreamCodec<>() { public void encode(B b, V v) { encoder.accept(b, v); } public V decode(B b) { return decoder.apply(b); } };
    }
}
