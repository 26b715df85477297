// Stand-in for the host: net.minecraft.nbt.ListTag, an NBT list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /** The element type id (TAG_END while empty). */
    public int m_7264_() { return type; }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.m_6434_(out);
    }

    @Override
    public String m_7916_() {
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < list.size(); k++) b.append(k == 0 ? "" : ",").append(list.get(k));
        return b.append(']').toString();
    }

    @Override public String toString() { return m_7916_(); }

    private void accept(Tag t) {
        // An end tag is refused with this message here; the host refuses it with its usual "Trying
        // to add tag of type 0 to list of ..." message.
        if (t.m_7060_() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END || list.isEmpty()) type = t.m_7060_();
        else if (type != t.m_7060_()) throw new UnsupportedOperationException(
                "Trying to add tag of type " + t.m_7060_() + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override
    public Tag set(int i, Tag t) {
        accept(t);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        accept(t);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return old;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }

    @Override
    public int hashCode() { return list.hashCode(); }

    public CompoundTag m_128728_(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }

    public int[] m_128767_(int i) { return i >= 0 && i < size() && get(i) instanceof IntArrayTag a ? a.m_128648_() : new int[0]; }

    public double m_128772_(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag d ? d.m_7061_() : 0d; }

    public float m_128775_(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag f ? f.m_7057_() : 0f; }

    /** A string element's text, or the SNBT of any other element. */
    public String m_128778_(int i) {
        if (i < 0 || i >= size()) return "";
        Tag t = get(i);
        return t instanceof StringTag ? t.m_7916_() : t.toString();
    }
}
