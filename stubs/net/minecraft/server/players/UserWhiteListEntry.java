// Stand-in for the host: net.minecraft.server.players.UserWhiteListEntry.
package net.minecraft.server.players;

public class UserWhiteListEntry {
}
