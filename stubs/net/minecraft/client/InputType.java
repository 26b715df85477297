// Stand-in for the host: how the player last drove the GUI.
package net.minecraft.client;

public enum InputType {
    /**
     * No MOUSE value here, unlike Minecraft.
     */
    NONE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean m_264505_() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
