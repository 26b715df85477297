// Stand-in for the host: net.minecraft.world.level.block.Rotation.
package net.minecraft.world.level.block;

public class Rotation {
}
