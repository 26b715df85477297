// Stand-in for the host: net.minecraft.world.phys.Vec3.
package net.minecraft.world.phys;

public class Vec3 {
}
