// Stand-in for the host: net.minecraft.nbt.StringTag, an NBT string.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag m_129297_(String value) { return new StringTag(value); }

    @Override public byte m_7060_() { return TAG_STRING; }

    @Override public StringTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override public String m_7916_() { return value; }

    /** The value quoted for SNBT. */
    public static String m_129303_(String s) {
        // Always double-quotes; the host single-quotes when the first quote character in s is a
        // double quote, as in a"b.
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '\\' || c == '"') b.append('\\');
            b.append(c);
        }
        return b.append('"').toString();
    }

    @Override public String toString() { return m_129303_(value); }

    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }
}
