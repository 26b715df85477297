// Stand-in for the host: net.minecraftforge.client.gui.overlay.IGuiOverlay.
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
}
