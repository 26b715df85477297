// Stand-in for the host: net.minecraft.world.InteractionResult.
package net.minecraft.world;

public class InteractionResult {
}
