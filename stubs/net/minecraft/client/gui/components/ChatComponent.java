// Stand-in for the host: net.minecraft.client.gui.components.ChatComponent.
package net.minecraft.client.gui.components;

public class ChatComponent {
}
