// Stand-in for the host: net.minecraft.world.entity.projectile.FishingHook.
package net.minecraft.world.entity.projectile;

public class FishingHook {
}
