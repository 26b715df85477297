// Stand-in for the host: net.minecraft.nbt.FloatTag, an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    FloatTag(float value) { this.value = value; }

    /**
     * Always allocates; the host shares one cached tag for 0f.
     */
    public static FloatTag m_128566_(float value) { return new FloatTag(value); }

    @Override public byte m_7060_() { return 5; }

    @Override public FloatTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override public String m_7916_() { return value + "f"; }

    @Override public Number m_8103_() { return value; }
}
