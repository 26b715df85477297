/*
 * Watches the client world's season on every tick and, when it changes, pushes a season entry into
 * FeedOverlay with the season's name and effect text, then makes two SoundEvents calls on the
 * player. The static last field is the only state: reset() clears it, and the tick after that only
 * records a baseline. So joining a world never produces an announcement; only a change seen
 * between two ticks in the same world does.
 */
package com.velvarix.client;

import com.velvarix.feed.FeedKind;
import com.velvarix.weather.Season;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Notices when the season turns and puts the news in the feed, together with the season's effect.
 */
@OnlyIn(Dist.CLIENT)
public final class SeasonBanner {
    /**
     * Null means no baseline yet, either before the first world tick or after reset().
     */
    private static Season last;

    private SeasonBanner() {}

    public static void reset() {
        last = null;
    }

    public static void tick() {
        var mc = Minecraft.m_91087_();
        // Leaving the world clears the baseline, so the next world's first season is not compared
        // against the old one.
        if (mc.f_91073_ == null) {
            reset();
            return;
        }
        var now = Season.of(mc.f_91073_);
        // The first reading is stored without showing anything.
        if (last == null) {
            last = now;
            return;
        }
        // This is a reference comparison, so it relies on Season.of handing back the same instance
        // for an unchanged season.
        if (now != last) {
            last = now;
            show(now);
            // The feed entry is pushed even when there is no player; only the sounds need one.
            if (mc.f_91074_ != null) {
                mc.f_91074_.m_5496_(SoundEvents.f_144243_, 0.8f, 0.9f);
                mc.f_91074_.m_5496_(SoundEvents.f_11700_, 0.5f, 1.2f);
            }
        }
    }

    public static void show(Season season) {
        FeedOverlay.push(FeedKind.SEASON,
            Component.m_237110_(
                "season.velvarix.feed",
                new Object[]{Component.m_237115_(season.translationKey()), Component.m_237115_(season.effectKey())}));
    }
}
