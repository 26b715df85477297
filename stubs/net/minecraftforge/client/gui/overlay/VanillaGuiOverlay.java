// Stand-in for the host: net.minecraftforge.client.gui.overlay.VanillaGuiOverlay.
package net.minecraftforge.client.gui.overlay;

public class VanillaGuiOverlay {
}
