/*
 * Keeps a static snapshot of most VelvaRix options so readers avoid going through the config spec.
 * ensureLoaded() copies the values from VelvaRixConfig.CONFIG once SPEC has loaded and then never
 * rereads them. Until then the field initialisers, which mirror the spec defaults, stand in. Code
 * may change the public fields directly. flush() pushes any that differ back into the config and
 * asks VelvaRixConfig to save the file.
 */
package com.velvarix;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * In-memory snapshot of the VelvaRix options.
 * <p>
 * Systems read these static fields instead of the ForgeConfigSpec; they are filled from the
 * config once it has loaded, and {@link #flush()} writes them back.
 */
public final class VelvaRixSettings {

    /**
     * Once this is set to true, ensureLoaded() becomes a no-op for the rest of the run; nothing
     * here resets it.
     */
    private static boolean loaded;

    public static int fishCount = 18;
    public static int bubbleCount = 30;
    public static float animationSpeed = 1.0F;
    public static float dayNightSeconds = 150.0F;
    public static float oceanVolume = 0.7F;
    public static boolean dayNightCycle = true;
    public static boolean oceanSounds = true;
    /**
     * This mirrors the config's enableTitleScreen, not a key of its own name.
     */
    public static boolean oceanMenu = true;
    public static boolean liveOcean = true;
    public static String menuBiome = "random";
    public static String music = "random";
    /**
     * This mirrors the config's enableOptionsScreen.
     */
    public static boolean oceanOptions = true;
    public static boolean firstPersonArms = true;
    public static boolean firstPersonBody = true;
    public static boolean lowDetail = false;
    public static boolean hideHints = false;

    private VelvaRixSettings() {}

    public static void ensureLoaded() {
        // If SPEC has not loaded yet, this returns without setting the flag, so the defaults stay
        // and the next call tries again.
        if (loaded || !VelvaRixConfig.SPEC.isLoaded()) return;
        VelvaRixConfig c = VelvaRixConfig.CONFIG;
        fishCount = c.fishCount.get();
        bubbleCount = c.bubbleCount.get();
        animationSpeed = c.animationSpeed.get().floatValue();
        dayNightSeconds = c.dayNightSeconds.get().floatValue();
        oceanVolume = c.oceanVolume.get().floatValue();
        dayNightCycle = c.dayNightCycle.get();
        oceanSounds = c.oceanSounds.get();
        oceanMenu = c.enableTitleScreen.get();
        liveOcean = c.liveOcean.get();
        menuBiome = c.menuBiome.get();
        music = c.music.get();
        oceanOptions = c.enableOptionsScreen.get();
        firstPersonArms = c.firstPersonArms.get();
        firstPersonBody = c.firstPersonBody.get();
        lowDetail = c.lowDetail.get();
        hideHints = c.hideHints.get();
        // The flag is set only after every field is copied.
        loaded = true;
    }

    /** Writes the snapshot values back into the config, setting only the values that changed,
     *  then saves the config. */
    public static void flush() {
        // Before the config loads, nothing is written or saved, so any changes made to the fields
        // so far are kept only in memory.
        if (!VelvaRixConfig.SPEC.isLoaded()) return;
        VelvaRixConfig c = VelvaRixConfig.CONFIG;
        // If one setIfChanged throws, the remaining values are skipped. The save below still runs
        // for whatever was already set.
        try {
            setIfChanged(c.fishCount, fishCount);
            setIfChanged(c.bubbleCount, bubbleCount);
            // Widening the float changes the number: 0.7F becomes 0.699999988079071. That does not
            // equal a stored 0.7, so such values are written even when untouched.
            setIfChanged(c.animationSpeed, (double) animationSpeed);
            setIfChanged(c.dayNightSeconds, (double) dayNightSeconds);
            setIfChanged(c.oceanVolume, (double) oceanVolume);
            setIfChanged(c.dayNightCycle, dayNightCycle);
            setIfChanged(c.oceanSounds, oceanSounds);
            setIfChanged(c.enableTitleScreen, oceanMenu);
            setIfChanged(c.liveOcean, liveOcean);
            setIfChanged(c.menuBiome, menuBiome);
            setIfChanged(c.music, music);
            setIfChanged(c.enableOptionsScreen, oceanOptions);
            setIfChanged(c.firstPersonArms, firstPersonArms);
            setIfChanged(c.firstPersonBody, firstPersonBody);
            setIfChanged(c.lowDetail, lowDetail);
            setIfChanged(c.hideHints, hideHints);
        } catch (Exception e) {
            VelvaRixConfig.LOGGER.warn("VelvaRix could not store its settings", e);
        }
        VelvaRixConfig.save();
    }

    private static <T> void setIfChanged(ForgeConfigSpec.ConfigValue<T> value, T wanted) {
        // wanted must not be null, because equals is called on it. A null field throws here, and
        // flush's catch logs it.
        if (!wanted.equals(value.get())) value.set(wanted);
    }
}
