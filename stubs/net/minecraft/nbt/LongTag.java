// Stand-in for the host: net.minecraft.nbt.LongTag, an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    LongTag(long value) { this.value = value; }

    /**
     * Always allocates; the host shares cached tags for -128 to 1024.
     */
    public static LongTag m_128882_(long value) { return new LongTag(value); }

    @Override public byte m_7060_() { return 4; }

    @Override public LongTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeLong(value); }

    @Override public String m_7916_() { return value + "L"; }

    @Override public Number m_8103_() { return value; }
}
