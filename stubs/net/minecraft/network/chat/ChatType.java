// Stand-in for the host: net.minecraft.network.chat.ChatType, a kind of chat message and how it is decorated.
package net.minecraft.network.chat;

public record ChatType(String translationKey) {
    /** A chat type bound to its sender's name (and target, if any). */
    public record Bound(ChatType chatType, Component name, Component targetName) {
    }
}
