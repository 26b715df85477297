// Stand-in for the host: net.minecraft.client.gui.screens.Overlay.
package net.minecraft.client.gui.screens;

public class Overlay {
}
