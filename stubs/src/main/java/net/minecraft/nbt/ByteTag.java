// Stand-in for Minecraft's ByteTag: one NBT number.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public byte getId() { return TAG_BYTE; }
    public ByteTag copy() { return this; }
    @Override public String toString() { return value + "b"; }
}
