// Stand-in for the host: net.minecraft.server.players.UserWhiteList.
package net.minecraft.server.players;

public class UserWhiteList {
}
