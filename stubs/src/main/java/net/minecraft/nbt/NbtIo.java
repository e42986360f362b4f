// Stand-in for Minecraft's NbtIo: gzip-compressed NBT files in the NBT binary layout (type id, name, payload).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}
    /**
     * The accounter is ignored here, so reads are never limited; Minecraft's NbtIo counts the
     * bytes read against it and fails once its limit is passed.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) { return read(in); }
    }
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) { write(tag, out); }
    }
    public static void write(CompoundTag tag, DataOutput out) throws IOException { out.writeByte(Tag.TAG_COMPOUND); out.writeUTF(""); write(out, tag); }
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound");
        in.readUTF();
        return (CompoundTag) read(in, Tag.TAG_COMPOUND);
    }
    static void write(DataOutput out, Tag tag) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value());
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> out.writeUTF(t.value());
            case LongArrayTag t -> { out.writeInt(t.value().length); for (long v : t.value()) out.writeLong(v); }
            case ListTag t -> { out.writeByte(t.isEmpty() ? 0 : t.get(0).getId()); out.writeInt(t.size()); for (Tag e : t) write(out, e); }
            case CompoundTag t -> { for (var e : t.tags.entrySet()) { out.writeByte(e.getValue().getId()); out.writeUTF(e.getKey()); write(out, e.getValue()); } out.writeByte(0); }
        }
    }
    static Tag read(DataInput in, byte type) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LONG_ARRAY: { long[] v = new long[in.readInt()]; for (int i = 0; i < v.length; i++) v[i] = in.readLong(); return new LongArrayTag(v); }
            case Tag.TAG_LIST: { byte element = in.readByte(); int n = in.readInt(); ListTag l = new ListTag(); for (int i = 0; i < n; i++) l.add(read(in, element)); return l; }
            // Only the tag types this stub defines can be read, and others end in an IOException;
            // Minecraft also reads short, float, byte array and int array tags.
            case Tag.TAG_COMPOUND: { CompoundTag c = new CompoundTag(); for (byte t; (t = in.readByte()) != 0; ) { String k = in.readUTF(); c.put(k, read(in, t)); } return c; }
            default: throw new IOException("Unsupported tag type " + type);
        }
    }
}
