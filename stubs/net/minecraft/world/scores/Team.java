// Stand-in for the host: net.minecraft.world.scores.Team.
package net.minecraft.world.scores;

public class Team {
}
