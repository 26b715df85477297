package com.velvarix.client.sound;

import com.velvarix.client.cinema.Cinema;
import com.velvarix.feed.FeedKind;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * UI and fishing cues. Each one points to a VelvaRix sound ("ui." + id), at a
 * tuned volume, with a little random pitch variation and a minimum gap between
 * two plays.
 */
@OnlyIn(Dist.CLIENT)
public enum UiSound {

    // --- interface ---
    CLICK(   "click",     0.55F, 0.06F, 40),
    /**
     * Arguments: id, base volume, pitch spread (± around 1.0), minimum gap in ms.
     */
    HOVER(   "hover",     0.25F, 0.08F, 60),
    TAB(     "tab",       0.50F, 0.04F, 60),
    OPEN(    "open",      0.45F, 0.03F, 150),
    CLOSE(   "close",     0.40F, 0.03F, 150),
    PAGE(    "page",      0.60F, 0.08F, 80),
    ERROR(   "error",     0.50F, 0.00F, 200),
    NOTIFY(  "notify",    0.45F, 0.02F, 400),
    COINS(   "coins",     0.55F, 0.06F, 120),

    // --- economy & story ---
    PURCHASE("purchase",  0.60F, 0.00F, 300),
    REWARD(  "reward",    0.55F, 0.02F, 300),
    LEVELUP( "levelup",   0.60F, 0.00F, 800),
    QUEST_NEW("quest_new", 0.55F, 0.00F, 600),
    QUEST_DONE("quest_done", 0.60F, 0.00F, 600),
    RECORD(  "record",    0.60F, 0.00F, 600),

    // --- fishing ---
    CAST(    "cast",      0.45F, 0.06F, 150),
    SPLASH(  "splash",    0.55F, 0.06F, 150),
    BITE(    "bite",      0.70F, 0.03F, 300),
    REEL(    "reel",      0.30F, 0.08F, 70),
    TENSION( "tension",   0.35F, 0.05F, 250),
    CATCH(   "catch",     0.60F, 0.03F, 300),
    RARE(    "rare",      0.65F, 0.00F, 600),
    ESCAPE(  "escape",    0.55F, 0.00F, 400);

    private final SoundEvent event;
    private final float volume, wobble;
    /** Minimum gap between two plays, ms - a held mouse button or a stuck
     *  widget must not machine-gun the cue. */
    private final long gapMs;
    /**
     * Per-constant mutable state: enum constants are singletons, so the gap applies across all
     * callers.
     */
    private long lastAt;

    UiSound(String id, float volume, float wobble, long gapMs) {
        this.event = SoundEvent.m_262824_(new ResourceLocation("velvarix", "ui." + id));
        this.volume = volume;
        this.wobble = wobble;
        this.gapMs = gapMs;
    }

    /** Play at the cue's tuned volume. */
    public static void play(UiSound sound) { play(sound, 1F); }

    /** Play with an extra gain factor. Null cues and cinema moments are
     *  silent: no-ops here. */
    public static void play(UiSound sound, float gain) {
        if (sound == null || Cinema.active()) return;
        // skip if the cue played within its gap
        long now = Util.m_137550_();
        // At 0 a cue plays at once; with a gap of 40 ms, a call 30 ms after the last one is
        // dropped.
        if (now - sound.lastAt < sound.gapMs) return;
        // The time is stamped before the sound-manager check, so a call that finds no manager
        // still starts the gap.
        sound.lastAt = now;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91106_() == null) return;
        // With a wobble of 0.06, pitch is uniform in [0.94, 1.06]; a wobble of 0 always gives
        // exactly 1.0.
        float pitch = 1F + (sound.wobble > 0F
                ? (float) (Math.random() * 2 - 1) * sound.wobble : 0F);
        mc.m_91106_().m_120367_(
                SimpleSoundInstance.m_119755_(sound.event, pitch, sound.volume * gain));
    }

    /** Findings-feed kind to the cue that best matches the toast. */
    public static UiSound forFeed(FeedKind kind) {
        // Switching on a null kind throws; only the listed kinds get a cue, and any other returns
        // null, which play() ignores.
        return switch (kind) {
            case RECORD  -> RECORD;
            case REWARD, DROP, GEAR -> REWARD;
            case CHAPTER -> LEVELUP;
            case QUEST   -> QUEST_NEW;
            case CRATE   -> PURCHASE;
            case ALERT   -> ERROR;
            case HARBOUR, SOCIAL, SEASON -> NOTIFY;
            default      -> null;
        };
    }
}
