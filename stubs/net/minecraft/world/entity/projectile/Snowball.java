// Stand-in for the host: net.minecraft.world.entity.projectile.Snowball.
package net.minecraft.world.entity.projectile;

public class Snowball {
}
