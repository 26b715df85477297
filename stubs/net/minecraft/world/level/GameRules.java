// Stand-in for the host: net.minecraft.world.level.GameRules.
package net.minecraft.world.level;

public class GameRules {
}
