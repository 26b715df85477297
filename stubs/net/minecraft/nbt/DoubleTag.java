// Stand-in for the host: net.minecraft.nbt.DoubleTag, an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    DoubleTag(double value) { this.value = value; }

    /**
     * Always makes a new tag, while the game reuses one constant for 0.0.
     */
    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); }

    @Override public byte m_7060_() { return 6; }

    @Override public DoubleTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) throws IOException { out.writeDouble(value); }

    @Override public String m_7916_() { return value + "d"; }

    @Override public Number m_8103_() { return value; }
}
