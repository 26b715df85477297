package com.velvarix.client;

import com.velvarix.feed.FeedKind;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Edition r41: one dispatch in the feed, once, on a quiet tick.
 *
 * It waits 200 ticks in a world, and for no onboarding, open screen or
 * passage lock, then records the edition so it is never shown again.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class News {

    private static final String FILE = "velvarix-news.txt";
    private static final String EDITION = "r41";

    private static final String[] ITEMS = {
        "r41_economy", "r41_titans", "r41_isles", "r41_sea"
    };

    private static int wait;
    private static boolean done;

    private News() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.m_91087_();
        // Leaving the world resets the count, so the 200 ticks must pass in one continuous stay.
        if (mc.f_91074_ == null || mc.f_91073_ == null) { wait = 0; return; }
        // Pre-increment: the first 199 ticks in a world return here.
        if (!GuideStore.ready() || ++wait < 200) return;
        // Quiet moments only: no onboarding, no open screen, no passage lock.
        if (Onboarding.active() || mc.f_91080_ != null || ClientEvents.passageLocked()) return;
        // Set before the edition check, so within a session this runs once whether or not anything
        // is shown.
        done = true;
        for (String line : GuideStore.lines(FILE)) if (line.trim().equals(EDITION)) return;
        // The edition is recorded before the stage check, so a player still early in the tutorial
        // never gets this dispatch later either.
        GuideStore.write(FILE, EDITION + "\n");
        // Players still before the shops stage of the tutorial get no dispatch.
        Tutorial.Stage stage = Tutorial.stage();
        // A null stage gets the dispatch.
        if (stage != null && stage.ordinal() < Tutorial.Stage.SHOPS.ordinal()) return;
        FeedOverlay.push(FeedKind.CHAPTER, Component.m_237115_("news.velvarix.title"));
        for (String item : ITEMS)
            FeedOverlay.push(FeedKind.CHAPTER, Component.m_237115_("news.velvarix." + item));
    }

    /** A new session is a new reader. */
    public static void reset() {
        done = false;
        wait = 0;
    }
}
