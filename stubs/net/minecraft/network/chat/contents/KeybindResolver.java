// Stand-in for the host: net.minecraft.network.chat.contents.KeybindResolver.
package net.minecraft.network.chat.contents;

public class KeybindResolver {
}
