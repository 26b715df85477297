// Stand-in for the host: net.minecraft.world.entity.Pose.
package net.minecraft.world.entity;

public class Pose {
}
