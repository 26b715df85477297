// Stand-in for the host: net.minecraft.nbt.IntTag, an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    IntTag(int value) { this.value = value; }

    /**
     * Always allocates; the host shares cached tags for -128 to 1024.
     */
    public static IntTag m_128679_(int value) { return new IntTag(value); }

    @Override public byte m_7060_() { return 3; }

    @Override public IntTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeInt(value); }

    @Override public String m_7916_() { return value + ""; }

    @Override public Number m_8103_() { return value; }
}
