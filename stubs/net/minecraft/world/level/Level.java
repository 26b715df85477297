// Stand-in for the host: net.minecraft.world.level.Level.
package net.minecraft.world.level;

public class Level {
}
