// Stand-in for the host: the marker shown next to a chat line.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public record GuiMessageTag(int indicatorColor, Icon icon, Component text, String logTag) {
    private static final GuiMessageTag SYSTEM = new GuiMessageTag(0xA0A0A0, null, null, "System");
    private static final GuiMessageTag SYSTEM_SINGLE_PLAYER = new GuiMessageTag(0xA0A0A0, null, null, "System");

    public static GuiMessageTag m_240701_() { return SYSTEM; }
    public static GuiMessageTag m_257673_() { return SYSTEM_SINGLE_PLAYER; }

    /**
     * Equality here is identity, unlike a plain record, which compares its components.
     */
    @Override public boolean equals(Object o) { return this == o; }
    @Override public int hashCode() { return System.identityHashCode(this); }

    public enum Icon { CHAT_MODIFIED }
}
