// Stand-in for the host: net.minecraft.client.gui.screens.ChatScreen.
package net.minecraft.client.gui.screens;

public class ChatScreen {
}
