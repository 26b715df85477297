package com.velvarix.client.sound;

import com.velvarix.VelvaRix;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side watchdog for the sound engine. Every 40 ticks it checks whether
 * the engine is still running (restarting it if it stays down) and whether the
 * sound channels stay full (logging who holds them and stopping all sounds).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class SoundGuard {

    /** Reflected engine state. If a field is not found, the checks that need
     *  it are skipped. */
    private static Field engineField;
    /**
     * The first non-static boolean field declared on the engine is taken as its running flag;
     * later booleans are ignored.
     */
    private static Field loadedField;
    /**
     * Only a map whose generic type names ChannelHandle is taken; if several match, the last one
     * declared wins.
     */
    private static Field channelsField;

    private SoundGuard() { }

    /** On a new client world, stop the sounds left over from the old one. */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        // Server-side level loads also fire this event; only the client world's load matters here.
        if (!event.getLevel().m_5776_()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        String before = mc.m_91106_().m_120408_();
        mc.m_91106_().m_120405_();
        VelvaRix.LOGGER.info("[VelvaRix] sound: world change, old world's sounds stopped ({} before)", before);
        // A fresh world starts the full-channel streak from zero so the old world's count cannot
        // trigger a stop.
        fullChecks = 0;
    }

    /** Channel counts in the sound manager's debug string. */
    private static final Pattern COUNTS =
            Pattern.compile("(\\d+)/(\\d+) \\+ (\\d+)/(\\d+)");

    /**
     * At 20 ticks a second this is one check every two seconds, so three checks in a row span
     * about six seconds.
     */
    private static final int CHECK_TICKS = 40;

    /**
     * Streak counters: each resets whenever its condition is not met, so only consecutive checks
     * count.
     */
    private static int clock, fullChecks, deadChecks;
    private static long lastReload;
    /**
     * Once set, field lookup is never tried again for the rest of the session.
     */
    private static boolean reflectionFailed;

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Each tick fires twice (START and END); counting only END keeps the clock at one step per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (++clock % CHECK_TICKS != 0) return;

        Minecraft mc = Minecraft.m_91087_();
        // no world: nothing to watch
        if (mc.f_91073_ == null) {
            // Leaving a world clears both streaks so they cannot carry into the next world.
            fullChecks = 0;
            deadChecks = 0;
            return;
        }

        SoundManager manager = mc.m_91106_();
        SoundEngine engine = engine(manager);

        // engine not running: restart it after three checks in a row, at most once a minute
        Boolean loaded = loaded(engine);
        // A null result means the running flag could not be read; the dead-engine check is then
        // skipped and the channel check still runs.
        if (loaded != null && !loaded) {
            // The restart needs three dead checks and over 60 000 ms since the last restart; until
            // then the streak keeps growing past 3.
            if (++deadChecks >= 3 && System.currentTimeMillis() - lastReload > 60_000L) {
                lastReload = System.currentTimeMillis();
                deadChecks = 0;
                VelvaRix.LOGGER.warn("[VelvaRix] sound: the sound engine is not running - starting it again");
                // Cannot be null here: a non-null loaded value needs a non-null engine.
                engine.m_120239_();
            }
            // A stopped engine has no channel counts worth reading, so the full check is skipped
            // this round.
            return;
        }
        deadChecks = 0;

        Matcher m = COUNTS.matcher(manager.m_120408_());
        // If the debug string has no "a/b + c/d" counts, nothing is judged this round.
        if (!m.find()) return;
        int usedStatic = Integer.parseInt(m.group(1));
        int maxStatic  = Integer.parseInt(m.group(2));
        int usedStream = Integer.parseInt(m.group(3));
        int maxStream  = Integer.parseInt(m.group(4));

        // full when static channels are within 3 of the limit or streams are used up;
        // act only after three full checks in a row
        boolean full = usedStatic >= maxStatic - 3
                || (maxStream > 0 && usedStream >= maxStream);
        // Any check that is not full breaks the streak.
        if (!full) { fullChecks = 0; return; }
        if (++fullChecks < 3) return;
        // The streak restarts after acting, so a second stop needs three more full checks.
        fullChecks = 0;

        // log who holds the channels, then stop everything
        VelvaRix.LOGGER.warn("[VelvaRix] sound: channels full ({}/{} + {}/{}), held by: {} - stopping all sounds",
                usedStatic, maxStatic, usedStream, maxStream, holders(engine));
        manager.m_120405_();
    }

    /** The engine's live channels counted by sound location and class, the
     *  eight largest, for the log. */
    private static String holders(SoundEngine engine) {
        // Null when the engine or the channel field is unavailable; the log then shows "?".
        Map<?, ?> channels = channels(engine);
        if (channels == null) return "?";
        Map<String, Integer> count = new HashMap<>();
        for (Object key : channels.keySet()) {
            if (key instanceof SoundInstance sound) {
                // The same sound location from two instance classes counts as two entries, e.g.
                // "3× x (A), 1× x (B)".
                String name = String.valueOf(sound.m_7904_()) + " (" + sound.getClass().getName() + ")";
                count.merge(name, 1, Integer::sum);
            }
        }
        StringBuilder out = new StringBuilder();
        // Sorted by count, descending; ties come out in hash-map order.
        count.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue())
                .limit(8)
                .forEach(e -> out.append(out.isEmpty() ? "" : ", ")
                        .append(e.getValue()).append("× ").append(e.getKey()));
        return out.toString();
    }

    // --- reflection ---

    private static void find(SoundManager manager) {
        // Lookup runs at most once: after the engine field is found, or after a failure.
        if (engineField != null || reflectionFailed) return;
        try {
            for (Field f : SoundManager.class.getDeclaredFields()) {
                // If several fields have the SoundEngine type, the last one declared is kept.
                if (f.getType() == SoundEngine.class) { f.setAccessible(true); engineField = f; }
            }
            for (Field f : SoundEngine.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.getType() == boolean.class && loadedField == null) {
                    f.setAccessible(true);
                    loadedField = f;
                } else if (Map.class.isAssignableFrom(f.getType())
                        && f.getGenericType().getTypeName().contains("ChannelHandle")) {
                    f.setAccessible(true);
                    channelsField = f;
                }
            }
        } catch (Throwable t) {
            reflectionFailed = true;
            VelvaRix.LOGGER.warn("[VelvaRix] sound guard: engine state unavailable ({})", t.toString());
        }
        // Without the engine field, none of the checks can run, so lookup is marked failed for
        // good.
        if (engineField == null) reflectionFailed = true;
    }

    private static SoundEngine engine(SoundManager manager) {
        find(manager);
        if (engineField == null) return null;
        try {
            // Read on every check, so a replaced engine instance is picked up.
            return (SoundEngine) engineField.get(manager);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Boolean loaded(SoundEngine engine) {
        if (engine == null || loadedField == null) return null;
        try {
            return loadedField.getBoolean(engine);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    private static Map<?, ?> channels(SoundEngine engine) {
        if (engine == null || channelsField == null) return null;
        try {
            return (Map<?, ?>) channelsField.get(engine);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
