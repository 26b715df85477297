// Stand-in for the host: net.minecraft.world.entity.monster.Guardian.
package net.minecraft.world.entity.monster;

public class Guardian {
}
