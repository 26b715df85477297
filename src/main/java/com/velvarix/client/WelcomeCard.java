/*
 * Turns a tag received through the "welcome" action into a small news card and draws it in the
 * right HUD column. read fills the shared eyebrow, title, LINES and raised fields. render reads
 * that state each call: it waits for no screen to be open, slides the card in from the right edge,
 * holds it, then fades it out. Logging out clears the state.
 */
package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.feed.FeedKind;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The welcome card: when the server sends catch-up news on login, one card
 * slides in on the right column with up to five lines, holds for about 14
 * seconds and fades out.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class WelcomeCard {

    /**
     * Card life in milliseconds, counted from the moment it rises. The fade-out fills the last
     * FADE_OUT of it, from 13,100 to 14,000 ms.
     */
    private static final int LIFETIME = 14_000;
    private static final int FADE_IN = 400;
    private static final int FADE_OUT = 900;
    private static final int CARD_W = 196;
    private static final int LINE = 11;

    private record Line(Component text, int tint) {}

    private static Component eyebrow;
    private static Component title;
    private static final List<Line> LINES = new ArrayList<>();
    /** 0 = waiting to rise, -1 = hidden, otherwise the time the card rose. */
    private static long raised;

    private WelcomeCard() {}

    static {
        // The handler is registered when the class initialises, so each later "welcome" tag
        // replaces the card's content through read.
        ClientActs.on("welcome", WelcomeCard::read);
    }

    private static void read(CompoundTag tag) {
        LINES.clear();
        // Smoked fish or births mean time passed while away; the title then
        // names how long.
        boolean away = tag.m_128441_("smokedFish") || tag.m_128441_("born");
        // Being away takes precedence, so a tag with newDay plus smokedFish or born still gets the
        // "back" eyebrow.
        eyebrow = Component.m_237115_(tag.m_128471_("newDay") && !away
                ? "welcome.velvarix.new_day" : "welcome.velvarix.back");
        title = away
                ? Component.m_237110_("welcome.velvarix.title_away", awayText(tag.m_128454_("away")))
                : Component.m_237115_("welcome.velvarix.title_today");
        if (tag.m_128441_("smokedFish")) {
            Component smoked = Component.m_237110_("welcome.velvarix.smoked",
                    tag.m_128454_("smokedFish"), Units.grouped(tag.m_128454_("smokedCoins")));
            LINES.add(new Line(smoked, 0xFFF2C75C));
            // The smoking result also goes to the feed log.
            FeedOverlay.log(FeedKind.QUEST, smoked);
        }
        if (tag.m_128441_("born")) {
            LINES.add(new Line(Component.m_237110_("welcome.velvarix.born", tag.m_128451_("born")), 0xFF6FD0DD));
        }
        if (tag.m_128441_("dailyDay")) {
            LINES.add(new Line(Component.m_237110_("welcome.velvarix.daily",
                    tag.m_128451_("dailyDay")), 0xFFF2C75C));
        }
        if (tag.m_128441_("orders")) {
            LINES.add(new Line(Component.m_237110_("welcome.velvarix.orders",
                    tag.m_128451_("orders")), 0xFFE9EEF1));
        }
        // Only one titan line is shown; titanUp wins over titanAt when both keys are present.
        if (tag.m_128441_("titanUp")) {
            LINES.add(new Line(Component.m_237110_("welcome.velvarix.titan_up",
                    Component.m_237115_("entity.velvarix." + tag.m_128461_("titanUp"))), 0xFFF0737F));
        } else if (tag.m_128441_("titanAt")) {
            LINES.add(new Line(Component.m_237110_("welcome.velvarix.titan_at",
                    tag.m_128461_("titanAt")), 0xFFE9EEF1));
        }
        if (tag.m_128441_("spleef")) {
            int later = tag.m_128451_("spleef");
            // A countdown of 1 or less uses the "now" wording, which carries no number.
            LINES.add(new Line(later <= 1
                    ? Component.m_237115_("welcome.velvarix.spleef_now")
                    : Component.m_237110_("welcome.velvarix.spleef", later), 0xFFE9EEF1));
        }
        while (LINES.size() > 5) LINES.remove(LINES.size() - 1);
        // Resetting to 0 re-arms the rise for the new content; a tag that yields no lines keeps
        // the card hidden.
        raised = LINES.isEmpty() ? -1L : 0L;
    }

    /** The absence in days (from 48 hours), hours, or at least one minute. */
    private static Component awayText(long away) {
        // The input is milliseconds. For example, 50 hours gives hours = 50, shown as 50 / 24 = 2
        // days. 47 hours stays in hours. 30 seconds gives 0 minutes, raised to 1.
        long hours = away / 3_600_000L;
        if (hours >= 48) return Component.m_237110_("welcome.velvarix.days", hours / 24);
        if (hours >= 1) return Component.m_237110_("welcome.velvarix.hours", hours);
        return Component.m_237110_("welcome.velvarix.minutes", Math.max(1L, away / 60_000L));
    }

    public static void render(GuiGraphics g, int screenW) {
        if (raised < 0L || LINES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        // These checks run after raised is set, so once the card has risen its lifetime keeps
        // counting by wall clock even on frames where it is not drawn.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || ClientEvents.passageLocked()) return;

        long now = System.currentTimeMillis();
        // While pending, the card's clock has not started; it starts on the first frame with no
        // screen open.
        if (raised == 0L) {
            // Hold the rise until no screen is open.
            if (mc.f_91080_ != null) return;
            raised = now;
        }
        long age = now - raised;
        if (age > LIFETIME) {
            raised = -1L;
            return;
        }

        float in = Ink.easeOut(Mth.m_14036_(age / (float) FADE_IN, 0f, 1f));
        // Full opacity until the fade window. For example, at age 13,550 the alpha is (14,000 -
        // 13,550) / 900 = 0.5.
        float alpha = Mth.m_14036_(age > LIFETIME - FADE_OUT ? (LIFETIME - age) / (float) FADE_OUT : 1f, 0f, 1f);
        // Height is a 30-pixel header plus 11 per line, so five lines give 85.
        int h = 30 + LINES.size() * LINE;
        int y = RightColumn.reserve(h);
        int restX = screenW - 6 - CARD_W;
        // As the eased value goes from 0 to 1, x moves from just past the right edge to the
        // resting spot. For example, with screenW 400 it moves from 404 to 198.
        int x = Math.round(Mth.m_14179_(in, screenW + 4, restX));

        Surface.hud(g, x, y, CARD_W, h, 0xFF6FD0DD, alpha);
        Layout.drawLeft(g, mc.f_91062_, eyebrow, x + 8, y + 5, CARD_W - 14,
                HudStyle.fade(0xFF6FD0DD, alpha));
        Layout.drawLeft(g, mc.f_91062_, title, x + 8, y + 16, CARD_W - 14,
                HudStyle.fade(0xFFE9EEF1, alpha));
        int ly = y + 29;
        for (Line line : LINES) {
            // A 3×3 square in the line's tint marks each line.
            g.m_280509_(x + 9, ly + 3, x + 12, ly + 6, HudStyle.fade(line.tint(), alpha));
            Layout.drawLeft(g, mc.f_91062_, line.text(), x + 16, ly, CARD_W - 22,
                    HudStyle.fade(0xFF8E9BA4, alpha));
            ly += LINE;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout keeps one session's news from being drawn in the next until a new tag
        // arrives.
        LINES.clear();
        raised = -1L;
    }
}
