// Stand-in for the host: net.minecraft.world.phys.AABB.
package net.minecraft.world.phys;

public class AABB {
}
