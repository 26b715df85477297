// Stand-in for the host: net.minecraft.client.gui.screens.LoadingOverlay.
package net.minecraft.client.gui.screens;

public class LoadingOverlay {
}
