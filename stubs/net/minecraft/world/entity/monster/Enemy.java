// Stand-in for the host: net.minecraft.world.entity.monster.Enemy.
package net.minecraft.world.entity.monster;

public class Enemy {
}
