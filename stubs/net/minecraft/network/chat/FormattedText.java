// Stand-in for the host: net.minecraft.network.chat.FormattedText.
package net.minecraft.network.chat;

public class FormattedText {
}
