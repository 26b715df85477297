// Stand-in for the host: net.minecraft.world.scores.Scoreboard.
package net.minecraft.world.scores;

public class Scoreboard {
}
