// Stand-in for the host: net.minecraft.world.entity.decoration.Painting.
package net.minecraft.world.entity.decoration;

public class Painting {
}
