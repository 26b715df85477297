// Stand-in for the host: net.minecraft.world.entity.animal.Dolphin.
package net.minecraft.world.entity.animal;

public class Dolphin {
}
