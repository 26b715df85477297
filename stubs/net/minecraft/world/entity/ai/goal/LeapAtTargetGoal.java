// Stand-in for the host: net.minecraft.world.entity.ai.goal.LeapAtTargetGoal.
package net.minecraft.world.entity.ai.goal;

public class LeapAtTargetGoal {
}
