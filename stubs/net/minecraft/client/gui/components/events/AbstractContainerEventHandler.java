// Stand-in for the host: holds the focused child and the dragging flag of a container.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    private GuiEventListener focused;
    private boolean dragging;

    @Override public boolean m_7282_() { return dragging; }
    @Override public void m_7897_(boolean dragging) { this.dragging = dragging; }
    @Override public GuiEventListener m_7222_() { return focused; }

    @Override public void m_7522_(GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.m_93692_(false);
        if (listener != null) listener.m_93692_(true);
        focused = listener;
    }
}
