// Stand-in for the host: net.minecraft.world.entity.Entity.
package net.minecraft.world.entity;

public class Entity {
}
