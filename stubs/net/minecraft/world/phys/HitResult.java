// Stand-in for the host: net.minecraft.world.phys.HitResult.
package net.minecraft.world.phys;

public class HitResult {
}
