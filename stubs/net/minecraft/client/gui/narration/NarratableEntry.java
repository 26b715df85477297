// Stand-in for the host: an element that can be narrated.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default NarrationPriority m_142684_() { return NarrationPriority.NONE; }
    default void m_142291_(NarrationElementOutput output) {}

    enum NarrationPriority { NONE, HOVERED, FOCUSED }
}
