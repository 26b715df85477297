// Stand-in for the host: net.minecraft.client.gui.screens.VideoSettingsScreen.
package net.minecraft.client.gui.screens;

public class VideoSettingsScreen {
}
