// Stand-in for the host: net.minecraft.world.entity.animal.Squid.
package net.minecraft.world.entity.animal;

public class Squid {
}
