// Stand-in for the host: a kind of damage (the keys in DamageTypes name them).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
