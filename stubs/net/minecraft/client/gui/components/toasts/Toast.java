// Stand-in for the host: a popup in the top-right corner.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    Object f_94893_ = new Object();

    default Object m_7283_() { return f_94893_; }
    default int m_7828_() { return 160; }
    default int m_94899_() { return 32; }
}
