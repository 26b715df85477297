// Stand-in for the host: net.minecraft.world.level.ClipContext.
package net.minecraft.world.level;

public class ClipContext {
}
