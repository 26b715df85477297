// Stand-in for the host: something drawn over everything, such as the loading overlay.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean m_7859_() { return true; }
}
