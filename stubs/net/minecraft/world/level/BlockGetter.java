// Stand-in for the host: net.minecraft.world.level.BlockGetter.
package net.minecraft.world.level;

public class BlockGetter {
}
