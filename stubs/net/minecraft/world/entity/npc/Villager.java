// Stand-in for the host: net.minecraft.world.entity.npc.Villager.
package net.minecraft.world.entity.npc;

public class Villager {
}
