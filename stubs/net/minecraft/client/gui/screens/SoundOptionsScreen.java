// Stand-in for the host: net.minecraft.client.gui.screens.SoundOptionsScreen.
package net.minecraft.client.gui.screens;

public class SoundOptionsScreen {
}
