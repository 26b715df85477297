// Stand-in for the host: net.minecraft.nbt.EndTag, the end marker of a compound.
package net.minecraft.nbt;

import java.io.DataOutput;

/**
 * toString is Object's here, while the host's gives END.
 */
public class EndTag implements Tag {
    public static final EndTag f_128534_ = new EndTag();

    private EndTag() {}

    @Override public byte m_7060_() { return TAG_END; }

    @Override public EndTag m_6426_() { return this; }

    @Override public void m_6434_(DataOutput out) {}

    @Override public String m_7916_() { return "END"; }
}
