// Stand-in for the host: net.minecraft.core.Direction.
package net.minecraft.core;

public class Direction {
}
