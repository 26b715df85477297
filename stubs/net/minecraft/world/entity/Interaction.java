// Stand-in for the host: net.minecraft.world.entity.Interaction.
package net.minecraft.world.entity;

public class Interaction {
}
