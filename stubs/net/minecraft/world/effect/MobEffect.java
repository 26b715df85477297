// Stand-in for the host: net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
}
