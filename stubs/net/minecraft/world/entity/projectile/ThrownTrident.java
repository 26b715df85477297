// Stand-in for the host: net.minecraft.world.entity.projectile.ThrownTrident.
package net.minecraft.world.entity.projectile;

public class ThrownTrident {
}
