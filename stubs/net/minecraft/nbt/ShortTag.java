// Stand-in for the host: net.minecraft.nbt.ShortTag, an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    ShortTag(short value) { this.value = value; }

    /**
     * Always allocates; the host shares cached tags for -128 to 1024.
     */
    public static ShortTag m_129258_(short value) { return new ShortTag(value); }

    @Override public byte m_7060_() { return 2; }

    @Override public ShortTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeShort(value); }

    @Override public String m_7916_() { return value + "s"; }

    @Override public Number m_8103_() { return value; }
}
