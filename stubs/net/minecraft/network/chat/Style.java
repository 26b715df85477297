// Stand-in for the host: net.minecraft.network.chat.Style.
package net.minecraft.network.chat;

public class Style {
}
