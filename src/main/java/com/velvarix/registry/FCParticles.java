/*
 * Registers two simple particle types in the mod's namespace through a DeferredRegister that
 * register(bus) attaches to the mod bus.
 */
package com.velvarix.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Particles: the water glow and the ripple. */
public final class FCParticles {
    /**
     * Particle types are registered under "velvarix" and become available once register(bus) has
     * run.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "velvarix");

    /**
     * The false argument leaves the usual particle limiter in force. RIPPLE is built the same way.
     */
    public static final RegistryObject<SimpleParticleType> WATER_GLOW = PARTICLES.register("water_glow",
            () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> RIPPLE = PARTICLES.register("ripple",
            () -> new SimpleParticleType(false));

    private FCParticles() {}

    public static void register(IEventBus bus) {
        PARTICLES.register(bus);
    }
}
