// Stand-in for the host: makes the damage sources of a level.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSources() {}


    /**
     * Each call builds a new source; the game builds each entity-free source once and returns that
     * same object.
     */
    public DamageSource m_287172_() { return new DamageSource(DamageTypes.GENERIC_KILL); }

    public DamageSource m_269341_() { return new DamageSource(DamageTypes.f_268724_); }

    public DamageSource m_269063_() { return new DamageSource(DamageTypes.DROWN); }

    public DamageSource magic() { return new DamageSource(DamageTypes.MAGIC); }

    public DamageSource wither() { return new DamageSource(DamageTypes.WITHER); }

    public DamageSource lava() { return new DamageSource(DamageTypes.LAVA); }

    public DamageSource starve() { return new DamageSource(DamageTypes.STARVE); }

    public DamageSource lightningBolt() { return new DamageSource(DamageTypes.LIGHTNING_BOLT); }

    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }

    public DamageSource m_269390_(Entity thrown, Entity thrower) { return new DamageSource(DamageTypes.THROWN, thrown, thrower); }
}
