// Stand-in for the host: net.minecraft.client.gui.screens.DisconnectedScreen.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen {
}
