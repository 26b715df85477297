// Stand-in for the host: net.minecraft.client.gui.screens.LevelLoadingScreen.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen {
}
