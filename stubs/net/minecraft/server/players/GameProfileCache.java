// Stand-in for the host: net.minecraft.server.players.GameProfileCache.
package net.minecraft.server.players;

public class GameProfileCache {
}
