// Stand-in for the host: net.minecraft.world.entity.projectile.AbstractArrow.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
