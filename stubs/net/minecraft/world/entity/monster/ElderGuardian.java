// Stand-in for the host: net.minecraft.world.entity.monster.ElderGuardian.
package net.minecraft.world.entity.monster;

public class ElderGuardian {
}
