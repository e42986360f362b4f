// Stand-in for Minecraft's RegistryFriendlyByteBuf: an in-memory network buffer with the registries it was made for.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class RegistryFriendlyByteBuf {
    private interface Op<R> { R apply(DataInputStream in) throws IOException; }
    private interface Write { void apply(DataOutputStream out) throws IOException; }
    private final RegistryAccess registries;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int readIndex;
    public RegistryFriendlyByteBuf(RegistryAccess registries) { this.registries = registries; }
    public RegistryAccess registryAccess() { return registries; }

    private void write(Write w) { try { w.apply(new DataOutputStream(bytes)); } catch (IOException e) { throw new UncheckedIOException(e); } }
    private <R> R read(Op<R> op) {
        byte[] all = bytes.toByteArray();
        ByteArrayInputStream in = new ByteArrayInputStream(all, readIndex, all.length - readIndex);
        try { R r = op.apply(new DataInputStream(in)); readIndex = all.length - in.available(); return r; } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    public void writeVarInt(int v) { write(o -> { int x = v; while ((x & ~0x7F) != 0) { o.writeByte(x & 0x7F | 0x80); x >>>= 7; } o.writeByte(x); }); }
    /**
     * This stub sets no length cap; Minecraft throws for a VarInt of more than five bytes.
     */
    public int readVarInt() { return read(in -> { int v = 0, shift = 0; byte b; do { b = in.readByte(); v |= (b & 0x7F) << shift; shift += 7; } while ((b & 0x80) != 0); return v; }); }
    /**
     * Java's modified UTF-8 with a two-byte length, unlike Minecraft's VarInt byte count and
     * length limit.
     */
    public void writeUtf(String s) { write(o -> o.writeUTF(s)); }
    public String readUtf() { return read(in -> in.readUTF()); }
    public void writeUUID(UUID u) { write(o -> { o.writeLong(u.getMostSignificantBits()); o.writeLong(u.getLeastSignificantBits()); }); }
    public UUID readUUID() { return read(in -> new UUID(in.readLong(), in.readLong())); }
    /**
     * A boolean marks null here; Minecraft writes an end tag for null and sends the root without a
     * name.
     */
    public void writeNbt(CompoundTag tag) { write(o -> { o.writeBoolean(tag != null); if (tag != null) NbtIo.write(tag, o); }); }
    public CompoundTag readNbt() { return read(in -> in.readBoolean() ? NbtIo.read(in) : null); }
}
