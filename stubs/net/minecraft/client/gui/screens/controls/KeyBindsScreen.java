// Stand-in for the host: net.minecraft.client.gui.screens.controls.KeyBindsScreen.
package net.minecraft.client.gui.screens.controls;

public class KeyBindsScreen {
}
