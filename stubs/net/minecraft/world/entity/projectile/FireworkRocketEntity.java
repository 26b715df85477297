// Stand-in for the host: net.minecraft.world.entity.projectile.FireworkRocketEntity.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity {
}
