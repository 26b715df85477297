// Stand-in for the host: a screen showing progress of a task.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ProgressScreen extends Screen {
    private final boolean clearScreenAfterStop;

    public ProgressScreen(boolean clearScreenAfterStop) {
        super(Component.m_237119_());
        this.clearScreenAfterStop = clearScreenAfterStop;
    }

    @Override public boolean m_6913_() { return false; }
}
