/*
 * Draws a panel in the right-hand column from the last boost packet the server sent. accept stores
 * the packet with its arrival time, and each render subtracts the time since then from every
 * countdown, so the timers tick down between packets. In the SPAWN dimension the panel opens with
 * the harbour event, its clock and up to two lines of effect text. Boosts that are still running
 * follow as label and clock rows. The panel's height is worked out first and handed to
 * RightColumn.reserve, which gives back the panel's top edge.
 */
package com.velvarix.client;

import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.location.HarbourEvent;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.s2c.S2CBoostBar;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * The running harbour event and active boosts, shown in the right-hand column
 * while you fish.
 */
@OnlyIn(Dist.CLIENT)
public final class BoostOverlay implements IGuiOverlay {

    public static final BoostOverlay INSTANCE = new BoostOverlay();

    private static final int MARGIN = 6;
    private static final int PAD = 5;
    private static final int ROW = 10;

    /**
     * Null means nothing to show; clear() sets it back to null.
     */
    private static S2CBoostBar bar;
    /** When the packet arrived; countdowns run on from here. */
    private static long receivedAt;

    private BoostOverlay() {}

    public static void accept(S2CBoostBar packet) {
        bar = packet;
        receivedAt = System.currentTimeMillis();
    }

    /** Drop the display. */
    public static void clear() { bar = null; }

    private static String clock(long millis) {
        // Negative input clamps to zero. 3,725,000 ms gives 3725 s, which is "1:02:05"; 65,000 ms
        // has no hours and gives "1:05".
        long total = Math.max(0, millis / 1000L);
        long h = total / 3600L;
        long m = total % 3600L / 60L;
        long s = total % 60L;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                     : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    @Override
    public void render(ForgeGui gui,
                       GuiGraphics g,
                       float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (bar == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        if (mc.f_91066_.f_92062_) return;
        // Not over GUI screens or while the fishing HUD is up.
        if (mc.f_91080_ != null || FishingHudState.isActive()) return;

        // Every remaining time below is the packet's value minus this age.
        long age = System.currentTimeMillis() - receivedAt;
        boolean harbour = mc.f_91073_.m_46472_()
                .equals(SpawnZone.SPAWN);
        // Can go below zero once the event has ended; clock then shows "0:00".
        long eventLeft = bar.eventMillisLeft - age;
        // Drop boosts that have run out since the packet arrived.
        List<S2CBoostBar.Boost> boosts = bar.boosts.stream()
                .filter(b -> (b.millisLeft() - age) > 0L).toList();

        // Off-location with nothing in force: the overlay has nothing to say.
        if (!harbour && boosts.isEmpty()) return;

        Font font = mc.f_91062_;
        int needed = 0;
        // Each row needs its label, a 6-pixel gap and its clock, the same layout the boost rows
        // use when drawn.
        for (S2CBoostBar.Boost b : boosts) {
            needed = Math.max(needed, font.m_92852_(label(b)) + 6
                    + font.m_92895_(clock(b.millisLeft() - age)));
        }
        // The base width is a quarter of the screen, held between 120 and 190, and widened to the
        // longest row plus padding. At width 480 the base is 120, and a 150-pixel row raises it to
        // 160. The result then goes to m_14045_ with bounds 120 and max(190, width / 3).
        int panelW = Mth.m_14045_(Math.max(needed + PAD * 2, Math.min(190, Math.max(120, width / 4))),
                120, Math.max(190, width / 3));
        int content = panelW - PAD * 2;

        // The event's effect text may wrap to a second line, so the height has to follow.
        HarbourEvent.Kind kindNow = HarbourEvent.Kind.values()[
                Math.floorMod(bar.event, HarbourEvent.Kind.values().length)];
        // Capped at two lines, and zero away from the harbour so no space is kept for text that is
        // not drawn.
        int effectLines = harbour
                ? Math.min(2, font.m_92923_(Component.m_237115_(
                        kindNow.translationKey() + ".effect"), content).size())
                : 0;
        int rows = (harbour ? 1 + effectLines : 0) + boosts.size();
        // PAD, ROW and the 3-pixel separator must match the drawing below. Harbour with two effect
        // lines and two boosts gives 5 rows: 10 + 50 + 3 = 63.
        int panelH = PAD * 2 + rows * ROW + (harbour && !boosts.isEmpty() ? 3 : 0);

        int x = width - MARGIN - panelW;
        int y = RightColumn.reserve(panelH);

        // floorMod keeps any event id on one of the three kinds; id -1 maps to the last kind, id 3
        // to the first.
        HarbourEvent.Kind kind = HarbourEvent.Kind.values()[
                Math.floorMod(bar.event, HarbourEvent.Kind.values().length)];
        // Away from the harbour the panel is framed in one fixed tint, because there is no event
        // to colour it by.
        int tint = harbour ? eventTint(kind) : Ink.solid(0xE58CFF);
        Surface.hud(g, x, y, panelW, panelH, tint, 1F);

        int left = x + PAD;
        int right = x + panelW - PAD;
        int line = y + PAD;

        if (harbour) {
            Component name =
                    Component.m_237115_(kind.translationKey());
            // drawRight returns the width it used, up to a third of the content, and the name gets
            // what is left minus a 6-pixel gap.
            int timeW = Layout.drawRight(g, font,
                    Component.m_237113_(clock(eventLeft)),
                    right, line, content / 3, 0xFF9DB0C0);
            Layout.drawLeft(g, font, name, left, line, content - timeW - 6, tint);
            line += ROW;

            // What the event does, spelled out.
            Layout.drawWrapped(g, font,
                    Component.m_237115_(
                            kind.translationKey() + ".effect"),
                    left, line, content, effectLines, 0xFF9DB0C0);
            // Moves down by the same effectLines that was used for the height, so rows stay
            // aligned with the reserved panel.
            line += ROW * effectLines;

            if (!boosts.isEmpty()) {
                // The 3-pixel step here matches the 3 added to panelH when both sections are
                // shown.
                g.m_280509_(left, line, right, line + 1, Ink.alpha(0xFF24303F, 0.7F));
                line += 3;
            }
        }

        for (S2CBoostBar.Boost b : boosts) {
            Component label = label(b);
            int timeW = Layout.drawRight(g, font,
                    Component.m_237113_(clock(b.millisLeft() - age)),
                    right, line, content / 3, 0xFF9DB0C0);
            Layout.drawLeft(g, font, label, left, line, content - timeW - 6, 0xFFE9F1F6);
            line += ROW;
        }
    }

    private static Component label(
            S2CBoostBar.Boost b) {
        // A magnitude of 0.25 gives " +25%" after the type's name, all in the type's colour.
        return Component
                .m_237115_(b.type().translationKey())
                .m_7220_(Component.m_237113_(
                        " +" + Math.round(b.magnitude() * 100.0F) + "%"))
                .m_130940_(b.type().color());
    }

    private static int eventTint(HarbourEvent.Kind kind) {
        // The switch covers each of the three kinds with no default, so adding a kind means adding
        // a tint here.
        return switch (kind) {
            case MARKET_DAY -> Ink.solid(0x9BE08A);
            case CATCH_OF_THE_HOUR -> Ink.solid(0xF2C75C);
            case RUNNING_TIDE -> Ink.solid(0x4FC3F7);
        };
    }
}
