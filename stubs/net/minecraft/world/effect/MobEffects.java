// Stand-in for the host: net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

public class MobEffects {
}
