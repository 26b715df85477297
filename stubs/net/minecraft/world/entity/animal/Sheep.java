// Stand-in for the host: net.minecraft.world.entity.animal.Sheep.
package net.minecraft.world.entity.animal;

public class Sheep {
}
