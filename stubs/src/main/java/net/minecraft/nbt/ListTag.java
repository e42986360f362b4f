// Stand-in for Minecraft's ListTag: an ordered list of tags with the typed getters the mod reads.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Prints with the spaces of Java's list format, where Minecraft's SNBT text has no space after
 * each comma.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }
    public byte getId() { return TAG_LIST; }
    public ListTag copy() { ListTag copy = new ListTag(); for (Tag t : list) copy.add(t.copy()); return copy; }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }
    public CompoundTag getCompoundOrEmpty(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public Optional<String> getString(int i) { return i >= 0 && i < size() && get(i) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public String getStringOr(int i, String fallback) { return getString(i).orElse(fallback); }
    @Override public String toString() { return list.toString(); }
}
