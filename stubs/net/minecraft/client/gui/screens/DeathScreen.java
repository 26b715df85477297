// Stand-in for the host: net.minecraft.client.gui.screens.DeathScreen.
package net.minecraft.client.gui.screens;

public class DeathScreen {
}
