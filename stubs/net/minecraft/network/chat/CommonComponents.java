// Stand-in for the host: net.minecraft.network.chat.CommonComponents.
package net.minecraft.network.chat;

public class CommonComponents {
}
