package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.widget.CompassRose;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.net.s2c.S2CSeaDrop;
import com.velvarix.net.s2c.S2CSeaState;
import com.velvarix.sea.SeaSpot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

@OnlyIn(Dist.CLIENT)
public final class DropBanner implements IGuiOverlay {

    public static final DropBanner INSTANCE = new DropBanner();

    /** How long the full announcement stays on screen, in milliseconds. */
    private static final int LIFETIME  = 12_000;
    /** How long the banner takes to slide in from the right edge. */
    private static final int SLIDE_IN  = 300;
    private static final int FADE_OUT  = 600;

    // Minimum card width and fixed card height.
    private static final int CARD_W = 184;
    private static final int CARD_H = 49;

    /** The spot announced by the most recent drop. */
    private static SeaSpot spot;
    /** When that drop's sea state expires - the broadcast's {@code until}. */
    private static long until;
    /** The cache's exact column, for the distance/bearing readouts. */
    private static BlockPos cache;
    /** {@code System.currentTimeMillis()} at the moment the announcement fired. */
    private static long raised;

    private DropBanner() {}

    /**
     * Latch a fresh announcement. Fires the sound and (when the player is
     * already out at sea) pins a course target - both once per drop.
     */
    public static void show(S2CSeaDrop packet) {
        spot = packet.spot;
        until = packet.until;
        cache = packet.cache;
        raised = System.currentTimeMillis();

        Minecraft mc = Minecraft.m_91087_();
        // Played once per drop, here rather than in render, so it doesn't repeat each frame.
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12210_.m_203334_(), 0.8f, 0.7f));

        // Out at sea: pin a course target on the cache.
        if (ClientSea.atSea() && mc.f_91074_ != null) {
            // The target sits on the block centre (+0.5 on X and Z); only pinned when the player
            // exists and is at sea at the moment of the drop.
            CourseTarget.pinAtSea(Component.m_237115_(spot.nameKey()),
                    new Vec3(cache.m_123341_() + 0.5, cache.m_123342_(), cache.m_123343_() + 0.5),
                    6.0);
        }
    }

    /** Clears the latched announcement. */
    public static void reset() {
        // until and raised are left as they are; render checks only spot and cache.
        spot = null;
        cache = null;
    }

    /** Whole seconds as {@code MM:SS}, clamped at zero. */
    private static String clock(long seconds) {
        seconds = Math.max(0, seconds);
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    // -----------------------------------------------------------------------
    // Render
    // -----------------------------------------------------------------------

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Hidden with the HUD (F1) or before a player exists; the toast reads the player's
        // position.
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        // Stands down while the fishing HUD is active or a passage lock is up.
        if (FishingHudState.isActive() || ClientEvents.passageLocked()) return;

        // Milliseconds since the last show(); with raised still zero this is huge, so the expiry
        // test below sends an unshown banner straight to the chip.
        long age = System.currentTimeMillis() - raised;
        // After LIFETIME (12 s) the toast yields to the idle chip even though spot and cache stay
        // latched until reset().
        if (spot == null || cache == null || age > LIFETIME) {
            // No (or an expired) toast: the idle persistent chip may show.
            chip(g, mc, width);
        } else {
            toast(g, mc, width, age);
        }
        // The unread-mail chip takes the next slot below the toast or chip.
        unreadChip(g, mc, width);
    }

    /**
     * The unread-mail chip. Only while {@link FeedOverlay#unread()}{@code > 0}
     * and no screen is open; names the key that opens the tablet.
     */
    private void unreadChip(GuiGraphics g, Minecraft mc, int width) {
        int n = FeedOverlay.unread();
        // An open screen hides this chip; zero or negative counts show nothing.
        if (n <= 0 || mc.f_91080_ != null) return;
        Component key = FCKeys.label(FCKeys.OPEN_TABLET);
        Component text = Component.m_237110_("tablet.velvarix.unread_chip", new Object[]{key, n});
        int tw = HudStyle.chipWidth(text);
        // Reserved after the toast or chip, so it lands in the next free slot of the right column.
        HudStyle.chip(g, width - 6 - tw, RightColumn.reserve(HudStyle.chipHeight()),
                text, Ink.alpha(0xFF6FD0DD, 0.8F), 0xFF9DB0C0);
    }

    /**
     * The arrival toast: one compact dashboard card sliding in from the right,
     * with an accent stripe in the spot's tier colour.
     */
    private void toast(GuiGraphics g, Minecraft mc, int width, long age) {
        // Eased slide over SLIDE_IN, linger, linear fade over the last FADE_OUT.
        float slide = Ink.easeOut(Mth.m_14036_(age / (float) SLIDE_IN, 0f, 1f));
        // Worked example: at age 11,700 ms, fade = (12,000 - 11,700) / 600 = 0.5; before 11,400 ms
        // it stays 1.
        float fade = age > (LIFETIME - FADE_OUT)
                ? (LIFETIME - age) / (float) FADE_OUT : 1f;
        // Clamped because render can run a frame past LIFETIME, which would give a negative fade.
        float alpha = Mth.m_14036_(fade, 0f, 1f);

        Component eyebrow = Component.m_237110_("sea.velvarix.drop.toast_eyebrow",
                new Object[]{Component.m_237115_(spot.tierKey())});
        Component name = Component.m_237115_(spot.nameKey());
        // Seconds left on the broadcast's until, measured against ClientSea.now() and not the wall
        // clock used for raised; never negative.
        long left = Math.max(0, (until - ClientSea.now()) / 1000L);

        Component detail;
        if (ClientSea.atSea()) {
            // Distance and compass point from the player to the cache, then the countdown.
            double dx = cache.m_123341_() + 0.5 - mc.f_91074_.m_20185_();
            // Horizontal distance only; height is ignored for the readout and bearing.
            double dz = cache.m_123343_() + 0.5 - mc.f_91074_.m_20189_();
            long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
            Component point = CompassRose.pointName(CompassRose.bearing(dx, dz));
            detail = Component.m_237110_("sea.velvarix.drop.toast_detail",
                    new Object[]{Units.metres(dist), point, clock(left)});
        } else {
            detail = Component.m_237110_("sea.velvarix.drop.toast_far", new Object[]{clock(left)});
        }
        // The cache's X/Z coordinates.
        Component where = Component.m_237110_(
                "sea.velvarix.drop.toast_where", new Object[]{cache.m_123341_(), cache.m_123343_()});

        // The card grows to fit its widest line, within the screen.
        int textMax = Math.max(Math.max(mc.f_91062_.m_92852_(eyebrow), mc.f_91062_.m_92852_(where)),
                Math.max(mc.f_91062_.m_92852_(name), mc.f_91062_.m_92852_(detail)));
        // Width is at least CARD_W and textMax + 16 for padding, but never wider than the screen
        // less 4 px a side, so narrow screens may clip text to textW.
        int cardW = Math.min(width - 2 * 4, Math.max(CARD_W, textMax + 16));
        // Reserves a fixed CARD_H slot in the right column so the unread chip drawn after it
        // stacks below.
        int y = RightColumn.reserve(CARD_H);
        // Position: slide from fully off-screen (x = width + 4, one margin
        // past the right edge) to the settled x = width - 6 - cardW. alpha
        // additionally fades the whole composite at the end of its life.
        int restX = width - 6 - cardW;
        // Worked example: width 400, cardW 184: x runs from 404 at slide 0 to 210 at slide 1.
        int x = Math.round(Mth.m_14179_(slide, width + 4, restX));

        Surface.hud(g, x, y, cardW, CARD_H, 0xFFF2C75C, alpha);
        // Two-pixel accent stripe, inset 2 px top and bottom, tinted by tier and faded with the
        // card.
        g.m_280509_(x, y + 2, x + 2, y + CARD_H - 2, HudStyle.fade(SeaSpot.tierColour(spot.tier()), alpha));

        int textX = x + 8;
        // Leaves 8 px left padding and 6 px right, so text never runs into the card edge.
        int textW = cardW - 14;
        Layout.drawLeft(g, mc.f_91062_, eyebrow, textX, y + 4, textW,
                HudStyle.fade(0xFFF2C75C, alpha));
        Layout.drawLeft(g, mc.f_91062_, name, textX, y + 15, textW,
                HudStyle.fade(0xFFE9F1F6, alpha));
        Layout.drawLeft(g, mc.f_91062_, where, textX, y + 26, textW,
                HudStyle.fade(0xFFE9F1F6, alpha));
        Layout.drawLeft(g, mc.f_91062_, detail, textX, y + 37, textW,
                HudStyle.fade(0xFF9DB0C0, alpha));
    }

    /** The bearing word the toast and the compass strip share, as a plain string. */
    public static String heading(double dx, double dz) {
        // Routes through the same CompassRose calls as the toast so both show the same word.
        return CompassRose.pointName(CompassRose.bearing(dx, dz)).getString();
    }

    /**
     * The idle persistent state: a small chip with the active spot's name and
     * countdown, or the capture's progress while one runs. Renders nothing
     * without an active spot or while the helm is set.
     */
    private void chip(GuiGraphics g, Minecraft mc, int width) {
        SeaSpot active = ClientSea.active();
        if (active == null) return;
        // The helm takes precedence over this chip.
        if (ClientSea.helm() != null) return;

        boolean capturing = ClientSea.capturing();
        S2CSeaState.Capture cap = ClientSea.capture();
        Component text = capturing
                ? Component.m_237110_(
                        "sea.velvarix.drop.chip_capture",
                        new Object[]{ClientSea.capturer(), Math.max(1, cap.wave()), cap.waves()})
                : Component.m_237110_(
                        "sea.velvarix.drop.chip",
                        new Object[]{Component.m_237115_(active.nameKey()), clock(ClientSea.secondsLeft(active))});
        int w = HudStyle.chipWidth(text) + 6;
        int h = HudStyle.chipHeight();
        int y = RightColumn.reserve(h);
        int x = width - 6 - w;

        g.m_280509_(x, y, x + w, y + h, 0xC005080B);
        int rim = capturing ? 0xFFD89CFF : 0xFFF2C75C;
        g.m_280509_(x, y + h - 1, x + w, y + h, rim);
        // While capturing, a white sliver fills the bottom edge with the progress.
        if (capturing) {
            // The progress fraction is scaled by chip width; the white sliver overdraws the rim
            // colour drawn just above.
            g.m_280509_(x, y + h - 1, x + Math.round(w * ClientSea.captureProgress()), y + h, 0xFFFFFFFF);
        }
        // Centred horizontally inside the chip's 6 px of extra width.
        g.m_280614_(mc.f_91062_, text, x + (w - mc.f_91062_.m_92852_(text)) / 2, y + 3, 0xFFE9EEF1, false);
    }
}
