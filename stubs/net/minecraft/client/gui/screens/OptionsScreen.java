// Stand-in for the host: net.minecraft.client.gui.screens.OptionsScreen.
package net.minecraft.client.gui.screens;

public class OptionsScreen {
}
