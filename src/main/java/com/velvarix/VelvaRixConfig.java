/*
 * Declares every VelvaRix option in one Forge config spec and hands out typed handles to it. The
 * static block at the end runs the constructor through a single builder pass, producing the CONFIG
 * instance and the SPEC that owns its handles. The constructor groups options into menu, ocean,
 * weather, view and performance sections, with liveOcean left at the top level. The static
 * accessors either read the VelvaRixSettings snapshot or read SPEC directly, and every direct read
 * falls back to a fixed value until SPEC has loaded. save() writes the file only once it has
 * loaded.
 */
package com.velvarix;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;

/**
 * Holds the typed handles for every VelvaRix option; SPEC and CONFIG come from the same builder
 * pass in the static block, so each handle belongs to SPEC.
 */
public class VelvaRixConfig {
    /**
     * Both are assigned in the static block at the end of the class from one builder result, so
     * CONFIG's handles always belong to SPEC.
     */
    public static final ForgeConfigSpec SPEC;
    public static final VelvaRixConfig CONFIG;

    /**
     * Each handle is final and assigned exactly once in the constructor. Its get() reflects the
     * loaded file only after SPEC has loaded.
     */
    public final ForgeConfigSpec.BooleanValue enableTitleScreen;
    public final ForgeConfigSpec.BooleanValue enableOptionsScreen;
    public final ForgeConfigSpec.IntValue fishCount;
    public final ForgeConfigSpec.IntValue bubbleCount;
    public final ForgeConfigSpec.DoubleValue animationSpeed;
    public final ForgeConfigSpec.BooleanValue dayNightCycle;
    public final ForgeConfigSpec.DoubleValue dayNightSeconds;
    public final ForgeConfigSpec.BooleanValue enableLoadingScreen;
    public final ForgeConfigSpec.BooleanValue debugOverlay;
    public final ForgeConfigSpec.BooleanValue fpsCounter;
    public final ForgeConfigSpec.BooleanValue hideVanillaToasts;
    public final ForgeConfigSpec.BooleanValue discordPresence;
    public final ForgeConfigSpec.ConfigValue<String> discordAppId;
    public final ForgeConfigSpec.BooleanValue darkEarlyWindow;
    public final ForgeConfigSpec.ConfigValue<String> menuBiome;
    public final ForgeConfigSpec.ConfigValue<String> music;
    public final ForgeConfigSpec.ConfigValue<String> serverAddress;

    public final ForgeConfigSpec.BooleanValue oceanSounds;
    public final ForgeConfigSpec.DoubleValue oceanVolume;
    public final ForgeConfigSpec.DoubleValue weatherIntensity;
    public final ForgeConfigSpec.BooleanValue liveOcean;
    public final ForgeConfigSpec.BooleanValue firstPersonArms;
    public final ForgeConfigSpec.BooleanValue firstPersonBody;
    public final ForgeConfigSpec.BooleanValue lowDetail;

    public final ForgeConfigSpec.BooleanValue screenBlur;
    public final ForgeConfigSpec.ConfigValue<String> hudLevel;
    public final ForgeConfigSpec.BooleanValue hideHints;
    public final ForgeConfigSpec.IntValue blurRadius;

    /**
     * Each push opens a named section and the matching pop closes it. The pushes and pops must
     * stay balanced, or later keys land in the wrong section.
     */
    private VelvaRixConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("Which screens VelvaRix takes over").push("menu");
        enableTitleScreen = builder
                .comment("Replace the vanilla main menu with the VelvaRix ocean menu")
                .define("enableTitleScreen", true);
        enableOptionsScreen = builder
                .comment("Replace the vanilla options screen with the VelvaRix ocean options screen")
                .define("enableOptionsScreen", true);
        enableLoadingScreen = builder
                .comment("Replace the Mojang loading screen with the VelvaRix one")
                .define("enableLoadingScreen", true);
        debugOverlay = builder
                .comment("Show the VelvaRix debug panel on F3. Off by default.")
                .define("debugOverlay", false);
        fpsCounter = builder
                .comment("A small FPS and ping counter in the bottom-right corner; F3 turns it on and off while debugOverlay is off.")
                .define("fpsCounter", true);
        hideVanillaToasts = builder
                .comment("Hide vanilla achievement and recipe pop-ups in the top right corner")
                .define("hideVanillaToasts", true);
        discordPresence = builder
                .comment("Show what you are doing in Discord.")
                .define("discordPresence", true);
        // The comment describes 0 as disabling presence, but the default is a non-numeric string.
        discordAppId = builder
                .comment("Discord application id that owns the presence art. 0 disables it.")
                .define("discordAppId", "YOUR_DISCORD_APP_ID");
        darkEarlyWindow = builder
                .comment("Switch the Forge early window to its dark scheme so nothing red flashes at startup")
                .define("darkEarlyWindow", true);
        menuBiome = builder
                .comment("Ocean shown in the menu: random, reef, cold, deep or kelp")
                .define("menuBiome", "random");
        music = builder
                .comment("Menu music: off, calm, upbeat or random")
                .define("music", "random");
        serverAddress = builder
                .comment("Server the Play button connects to")
                .define("serverAddress", "game.server.example");
        builder.pop();

        builder.comment("Ocean animation settings").push("ocean");
        // defineInRange bounds the value; here fishCount is kept between 0 and 80, with 18 as the
        // default.
        fishCount = builder
                .comment("How many fish swim around in the menu")
                .defineInRange("fishCount", 18, 0, 80);
        bubbleCount = builder
                .comment("How many bubbles rise through the water")
                .defineInRange("bubbleCount", 30, 0, 150);
        animationSpeed = builder
                .comment("Global speed multiplier of every ocean animation")
                .defineInRange("animationSpeed", 1.0, 0.1, 3.0);
        dayNightCycle = builder
                .comment("Slowly cycle the sky through dawn, day, dusk and night")
                .define("dayNightCycle", true);
        dayNightSeconds = builder
                .comment("Length of a full day/night cycle, in seconds")
                .defineInRange("dayNightSeconds", 150.0, 10.0, 3600.0);
        oceanSounds = builder
                .comment("Play ocean ambience while a VelvaRix menu is open")
                .define("oceanSounds", true);
        oceanVolume = builder
                .comment("Volume of the ocean ambience")
                .defineInRange("oceanVolume", 0.7, 0.0, 1.0);
        builder.pop();

        builder.comment("The animated sea behind the menus").push("weather");
        weatherIntensity = builder
                .comment("How lively the menu ocean is. 0 is a flat calm.")
                .defineInRange("weatherIntensity", 1.0, 0.0, 1.5);
        builder.pop();

        // This is defined after the weather pop and before the view push, so its key sits at the
        // top level of the file, outside every section.
        liveOcean = builder
                .comment("Draw the living ocean scene behind the mod menus")
                .define("liveOcean", true);

        builder.comment("What the player sees of themselves in first person").push("view");
        firstPersonArms = builder
                .comment("Hold the rod in two hands in first person instead of vanilla's single fist")
                .define("firstPersonArms", true);
        firstPersonBody = builder
                .comment("Draw your own body and legs, so looking down shows a character rather than nothing")
                .define("firstPersonBody", true);
        builder.pop();

        builder.comment("Frame rate over polish").push("performance");
        // Passing two strings to comment() produces a two-line comment in the file.
        lowDetail = builder
                .comment("Low detail: fewer ambient fish, no season motes, no pet auras, shorter",
                        "nameplate range. For laptops and crowded evenings.")
                .define("lowDetail", false);
        // This is a free string, not an enum or a range, so any text is accepted. Callers must
        // handle values other than auto, simple and full.
        hudLevel = builder
                .comment("How much HUD to show: auto (simple while learning, full later), simple, full")
                .define("hudLevel", "auto");
        hideHints = builder
                .comment("Hide the hint cards (what to do next, new items) - the Z menu switch «Подсказки»")
                .define("hideHints", false);
        // The screen-blur accessor also turns this off when lowDetail is on.
        screenBlur = builder
                .comment("Blur the world behind open windows (port of Blur+). Off by itself under shader packs.")
                .define("screenBlur", true);
        blurRadius = builder
                .comment("Blur strength in pixels")
                .defineInRange("blurRadius", 7, 1, 16);
        builder.pop();
    }

    // These accessors serve the VelvaRixSettings snapshot instead of reading the config
    // directly; until the config has loaded they return the snapshot's defaults.

    public static int fishCount() {
        // The value comes from the snapshot, so changes made to the config after the first load do
        // not show up here until VelvaRixSettings is updated.
        VelvaRixSettings.ensureLoaded();
        // Before the first load this returns 18, the snapshot field's initial value, which matches
        // the spec default.
        return VelvaRixSettings.fishCount;
    }

    public static int bubbleCount() {
        // This takes the same snapshot path as fishCount(): before the first load it returns 30,
        // and it never rereads the config afterwards.
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.bubbleCount;
    }

    public static float animationSpeed() {
        // The snapshot stores a float, narrowed from the config's double when the snapshot loads.
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.animationSpeed;
    }

    public static boolean dayNight() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.dayNightCycle;
    }

    public static float dayNightSeconds() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.dayNightSeconds;
    }

    public static boolean firstPersonArms() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.firstPersonArms;
    }

    public static boolean lowDetail() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.lowDetail;
    }

    public static boolean firstPersonBody() {
        VelvaRixSettings.ensureLoaded();
        return VelvaRixSettings.firstPersonBody;
    }

    /**
     * && binds tighter than ||, so this reads !loaded || (screenBlur && !lowDetail). Before load
     * it is true. After load, screenBlur=true with lowDetail=false gives true, and lowDetail=true
     * gives false. lowDetail comes from the snapshot, not from CONFIG.
     */
    public static boolean screenBlur() {
        return !SPEC.isLoaded() || CONFIG.screenBlur.get() && !lowDetail();
    }

    /**
     * The fallback 7 matches the spec default, so the radius stays stable across the load.
     */
    public static int blurRadius() { return SPEC.isLoaded() ? CONFIG.blurRadius.get() : 7; }

    /**
     * This returns false until SPEC has loaded, even though the option itself defaults to true.
     */
    public static boolean hideVanillaToasts() {
        return SPEC.isLoaded() && CONFIG.hideVanillaToasts.get();
    }

    /**
     * The config stores a double; it is narrowed to float here. The fallback matches the 1.0
     * default.
     */
    public static float weatherIntensity() {
        return SPEC.isLoaded() ? CONFIG.weatherIntensity.get().floatValue() : 1.0F;
    }

    public static String serverAddress() {
        // The fallback string equals the spec default, so the Play button targets the same address
        // before and after load.
        return SPEC.isLoaded() ? CONFIG.serverAddress.get() : "game.server.example";
    }

    /**
     * This is initialised textually before the static block, so it is ready by the time the
     * constructor or save() could log.
     */
    static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Before load this does nothing. Any exception from writing the file is logged, not rethrown,
     * so callers never see a failure.
     */
    public static void save() {
        try {
            if (SPEC.isLoaded()) SPEC.save();
        } catch (Exception e) {
            LOGGER.warn("VelvaRix could not save its config", e);
        }
    }

    static {
        // configure() calls the constructor with a fresh builder, then builds the spec from
        // whatever that constructor defined.
        Pair<VelvaRixConfig, ForgeConfigSpec> pair = new ForgeConfigSpec.Builder().configure(VelvaRixConfig::new);
        CONFIG = pair.getLeft();
        SPEC = pair.getRight();
    }
}
