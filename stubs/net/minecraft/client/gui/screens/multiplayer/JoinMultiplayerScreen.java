// Stand-in for the host: net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen.
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen {
}
