// Stand-in for the host: net.minecraft.client.gui.screens.ChatOptionsScreen.
package net.minecraft.client.gui.screens;

public class ChatOptionsScreen {
}
