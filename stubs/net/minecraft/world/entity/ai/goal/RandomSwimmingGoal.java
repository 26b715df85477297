// Stand-in for the host: net.minecraft.world.entity.ai.goal.RandomSwimmingGoal.
package net.minecraft.world.entity.ai.goal;

public class RandomSwimmingGoal {
}
