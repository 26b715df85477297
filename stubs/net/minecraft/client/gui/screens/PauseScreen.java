// Stand-in for the host: net.minecraft.client.gui.screens.PauseScreen.
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
