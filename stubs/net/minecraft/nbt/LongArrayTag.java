// Stand-in for the host: net.minecraft.nbt.LongArrayTag, an NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Implements only Tag; the host's LongArrayTag is also a List of LongTag elements.
 */
public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    public long[] m_128851_() { return data; }

    @Override public byte m_7060_() { return 12; }

    @Override public LongArrayTag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public String m_7916_() {
        StringBuilder b = new StringBuilder("[L;");
        for (int k = 0; k < data.length; k++) b.append(k == 0 ? "" : ",").append(data[k]).append("L");
        return b.append(']').toString();
    }

    @Override public String toString() { return m_7916_(); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
