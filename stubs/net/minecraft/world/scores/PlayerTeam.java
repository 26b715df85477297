// Stand-in for the host: net.minecraft.world.scores.PlayerTeam.
package net.minecraft.world.scores;

public class PlayerTeam {
}
