// Stand-in for Minecraft's NBT Tag: the common type of the NBT values below; ids as in the NBT binary format.
package net.minecraft.nbt;

public sealed interface Tag permits CompoundTag, ListTag, StringTag, ByteTag, IntTag, LongTag, DoubleTag, LongArrayTag {
    byte TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_DOUBLE = 6, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_LONG_ARRAY = 12;
    byte getId();
    Tag copy();
}
