package com.velvarix.registry;

import com.velvarix.world.SeabedGenerator;
import com.mojang.serialization.Codec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Registers the mod's chunk generator codecs. */
public final class FCWorldgen {

    private FCWorldgen() {}

    /**
     * Holds the chunk generator codec entries under the "velvarix" namespace until the mod event
     * bus fires registration.
     */
    private static final DeferredRegister<Codec<? extends ChunkGenerator>> GENERATORS =
            DeferredRegister.create(Registries.f_256783_, "velvarix");

    /** Codec for the seabed chunk generator. */
    public static final RegistryObject<Codec<SeabedGenerator>> SEABED =
            GENERATORS.register("seabed", () -> SeabedGenerator.CODEC);

    /**
     * Must be called once with the mod event bus during construction, or SEABED is never filled
     * in.
     */
    public static void register(IEventBus bus) {
        GENERATORS.register(bus);
    }
}
