// Stand-in for the host: net.minecraft.client.gui.screens.ProgressScreen.
package net.minecraft.client.gui.screens;

public class ProgressScreen {
}
