// Stand-in for the host: net.minecraft.client.gui.screens.controls.ControlsScreen.
package net.minecraft.client.gui.screens.controls;

public class ControlsScreen {
}
