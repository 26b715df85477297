/*
 * Holds the mod's sound events as shared constants, one per sound path, grouped into fishing
 * sounds under "fish." and world ambience under "world."; each is built once during class
 * initialisation through the private event helper.
 */
package com.velvarix.sound;

import com.velvarix.VelvaRix;

import net.minecraft.sounds.SoundEvent;

/** Sound events used by fishing and the world ambience. */
public final class FCSounds {

    /**
     * Fishing sounds; because they are static finals, every caller gets the same SoundEvent
     * instance.
     */
    public static final SoundEvent CAST = event("fish.cast");
    public static final SoundEvent PLOP = event("fish.plop");
    public static final SoundEvent NIBBLE = event("fish.nibble");
    public static final SoundEvent BITE = event("fish.bite");
    public static final SoundEvent STRIKE = event("fish.strike");
    public static final SoundEvent REEL_LOOP = event("fish.reel_loop");
    public static final SoundEvent STRAIN_LOOP = event("fish.strain_loop");
    public static final SoundEvent THRASH = event("fish.thrash");
    public static final SoundEvent LAND = event("fish.land");
    public static final SoundEvent FLOP = event("fish.flop");
    public static final SoundEvent SNAP = event("fish.snap");

    /**
     * Ambience sounds use the same helper, differing only by the "world." path prefix.
     */
    public static final SoundEvent CREAK = event("world.creak");
    public static final SoundEvent ROPE = event("world.rope");
    public static final SoundEvent LAP = event("world.lap");
    public static final SoundEvent BELL_FAR = event("world.bell_far");
    public static final SoundEvent RIGGING = event("world.rigging");
    public static final SoundEvent GUST = event("world.gust");

    private FCSounds() {
    }

    /**
     * The path is the only input, so the resulting event is whatever SoundEvent.m_262824_ builds
     * from the id that VelvaRix.id returns for it.
     */
    private static SoundEvent event(String path) {
        return SoundEvent.m_262824_(VelvaRix.id(path));
    }
}
