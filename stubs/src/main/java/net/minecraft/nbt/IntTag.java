// Stand-in for Minecraft's IntTag: one NBT number.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    public static IntTag valueOf(int value) { return new IntTag(value); }
    public byte getId() { return TAG_INT; }
    public IntTag copy() { return this; }
    @Override public String toString() { return value + ""; }
}
