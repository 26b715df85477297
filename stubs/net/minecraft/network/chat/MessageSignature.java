// Stand-in for the host: net.minecraft.network.chat.MessageSignature.
package net.minecraft.network.chat;

public class MessageSignature {
}
