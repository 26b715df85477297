// Stand-in for the host: net.minecraft.client.gui.screens.ConnectScreen.
package net.minecraft.client.gui.screens;

public class ConnectScreen {
}
