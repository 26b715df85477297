// Stand-in for the host: net.minecraft.world.entity.Mob.
package net.minecraft.world.entity;

public class Mob {
}
