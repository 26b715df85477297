// Stand-in for the host: net.minecraft.world.InteractionHand.
package net.minecraft.world;

public class InteractionHand {
}
