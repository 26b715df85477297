// Stand-in for the host: net.minecraft.nbt.ByteTag, an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    ByteTag(byte value) { this.value = value; }

    /**
     * Makes a new tag on each call, while the game hands out one cached tag per byte value.
     */
    public static ByteTag m_128266_(byte value) { return new ByteTag(value); }

    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }

    @Override public byte m_7060_() { return 1; }

    @Override public ByteTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeByte(value); }

    @Override public String m_7916_() { return value + "b"; }

    @Override public Number m_8103_() { return value; }
}
