// Stand-in for the host: net.minecraft.nbt.ByteArrayTag, an NBT byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    public byte[] m_128227_() { return data; }

    @Override public byte m_7060_() { return 7; }

    @Override public ByteArrayTag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override
    public void m_6434_(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public String m_7916_() {
        StringBuilder b = new StringBuilder("[B;");
        // Elements end in a lowercase b here, while the host writes an uppercase B.
        for (int k = 0; k < data.length; k++) b.append(k == 0 ? "" : ",").append(data[k]).append("b");
        return b.append(']').toString();
    }

    @Override public String toString() { return m_7916_(); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
