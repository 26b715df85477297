// Stand-in for the host: net.minecraft.world.entity.HumanoidArm.
package net.minecraft.world.entity;

public class HumanoidArm {
}
