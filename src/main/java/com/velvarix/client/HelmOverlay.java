package com.velvarix.client;

import com.velvarix.Units;
import com.velvarix.client.widget.CompassRose;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Markers;
import com.velvarix.client.widget.Surface;
import com.velvarix.client.widget.WrapCache;
import com.velvarix.entity.ShipEntity;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.sea.SeaSpot;
import com.velvarix.sea.Wind;
import com.velvarix.server.Boundary;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Ship-helm HUD: a <b>compass tape</b> across the top of the screen, spanning
 * {@value #DEGREES_SHOWN} degrees around the view, with the bow, the wind and the course markers
 * on it. Beneath it sit the optional route line, the heading and speed, the sails or oars and the
 * rudder, and the wind and hull condition. A chip under the panel tells when the ship is anchored,
 * and a controls hint fades out after the first moments at the helm.
 */
@OnlyIn(Dist.CLIENT)
public final class HelmOverlay implements IGuiOverlay {

    public static final HelmOverlay INSTANCE = new HelmOverlay();

    // -- geometry ---------------------------------------------------------------------------

    private static final int PANEL_W = 216;
    /** Top of the panel, and the panel's padding. */
    private static final int TOP = 4;
    private static final int PAD = 5;

    // -- the tape ---------------------------------------------------------------------------

    /** Height of the tape band itself. */
    private static final int TAPE_H = 18;
    private static final float DEGREES_SHOWN = 110F;
    private static final int EDGE_FADE = 22;

    // -- the vitals lines -------------------------------------------------------------------

    private static final int ROW = 10;

    /**
     * How many ticks the controls hint stays on screen after taking the wheel. The count
     * restarts whenever the helm is left, so every new stint at the helm shows it again.
     */
    private static final int HINT_TICKS = 280;

    // -- colours ----------------------------------------------------------------------------

    private static final int TAPE = 0xE6060B11;
    private static final int TICK = 0xFFCFE8F2;
    private static final int NORTH = 0xFFE2727C;

    /** Ticks spent at the helm, for the controls hint. */
    private static int helmTicks;

    /** Speed as drawn (blocks/tick, model units), eased toward the actual speed each frame. */
    private static float shownSpeed;

    private HelmOverlay() {}

    public static void tick() {
        if (ClientSea.helm() == null) {
            // Leaving the helm resets the count, so the hint appears again on the next stint.
            helmTicks = 0;
            return;
        }
        helmTicks++;
    }

    /** Whether the helm HUD is up. */
    public static boolean showing() {
        return ClientSea.helm() != null;
    }

    /** Bottom edge (screen px at {@link HudScale} x1) of this HUD, or 0 while it is not showing. */
    public static int occupiedBottom() {
        if (!showing()) {
            return 0;
        }
        Minecraft mc = Minecraft.m_91087_();
        // The extra 4 leaves a gap under the panel. The sum is in the unscaled units that helm()
        // draws in.
        return TOP + panelHeight(mc.f_91074_ != null && targetLine(mc) != null) + 4;
    }

    /** Height the panel takes, with or without the route line. */
    private static int panelHeight(boolean withTarget) {
        // This must add up the same rows helm() draws: tape, optional route line (12), speed, gear
        // and rudder, and wind and hull (each ROW + 2). With no route line that is 5 + 18 + 4 + 10
        // + 2 + 10 + 2 + 10 + 5 - 2 = 64. Adding a row without updating this would spill it past
        // the panel.
        return PAD + TAPE_H + 4 + (withTarget ? 12 : 0) + ROW + 2 + ROW + 2 + ROW + PAD - 2;
    }

    // -- render -----------------------------------------------------------------------------

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        // Everything below draws in unscaled units: the pose is scaled by s, and width and height
        // are divided by s, so that after scaling the layout still fills the real screen.
        float s = HudScale.total(width, height);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85841_(s, s, 1F);
        try {
            helm(g, partialTick, Math.round(width / s), Math.round(height / s));
        } finally {
            g.m_280168_().m_85849_();
        }
    }

    private void helm(GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        ShipEntity ship = ClientSea.helm();
        if (ship == null || mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        // Hidden under any screen except chat.
        if (mc.f_91080_ != null && !(mc.f_91080_ instanceof ChatScreen)) {
            return;
        }
        // Hidden while the passage lock is active.
        if (ClientEvents.passageLocked()) {
            return;
        }
        Font font = mc.f_91062_;

        // The +180 turns the camera yaw (where 0 faces south) into a bearing where 0 is north,
        // measured the way the tape is labelled. Example: yaw 0 (south) gives 180.
        float view = wrap(mc.f_91063_.m_109153_().m_90590_() + 180F);
        // Interpolates between last tick's yaw and this tick's yaw so the heading turns smoothly
        // between ticks. It is shifted by 180 the same way as the view, so the two can be
        // compared.
        float course = wrap(Mth.m_14189_(partialTick, ship.f_19859_, ship.m_146908_()) + 180F);

        // Exponential easing: each frame closes a fifth of the gap, so the figure settles over a
        // handful of frames instead of flickering with every small change in speed. Because it
        // steps per frame, not per tick, the settling speed follows the frame rate.
        shownSpeed += ((float) ship.speed() - shownSpeed) * 0.2F;
        // shownSpeed is in blocks per tick: times 20 gives blocks per second (metres per second),
        // and times 1.944 gives knots. Example: 0.5 blocks/tick becomes 10 m/s, about 19.4 knots.
        float knots = shownSpeed * 20F * 1.944F;

        // -- gather optional rows first so the panel can size itself --
        Component targetLine = targetLine(mc);

        int panelH = panelHeight(targetLine != null);
        int panelW = Math.min(PANEL_W, width - 24);
        if (targetLine != null) {
            // Widens the panel to fit the route text plus its pin gap and padding, but never
            // beyond width - 24, so that 12 px of margin is kept on each side even on narrow
            // screens.
            panelW = Math.min(width - 24, Math.max(panelW, font.m_92852_(targetLine) + ROW - 1 + ROW + PAD * 2));
        }
        int x = (width - panelW) / 2;
        int y = TOP;
        int inner = panelW - PAD * 2;

        // -- panel --
        Surface.hud(g, x, y, panelW, panelH, 0xFF6FD0DD, 1F);

        int tapeX = x + PAD;
        int tapeY = y + PAD;
        tape(g, font, tapeX, tapeY, inner, view, course, mc);

        int row = tapeY + TAPE_H + 4;

        // -- the route line ------------------------------------------------------------------
        // A pinned course outranks the drop target; either outranks the bay and harbour
        // read-outs.
        if (targetLine != null) {
            int gap = ROW + 1;
            int tw = font.m_92852_(targetLine);
            int tx = x + panelW / 2 - (tw + gap) / 2;
            int tint = CourseTarget.pinnedHere() ? 0xFFF2C75C : dropTarget() != null ? 0xFFF29A4A : 0xFF9DB0C0;
            Markers.pin(g, tx + 4.5F, row + ROW - 1, 7F, tint);
            Layout.drawLeft(g, font, targetLine, tx + gap, row, inner - gap, tint);
            row += ROW + 2;
        }

        // -- speed line ----------------------------------------------------------------------
        Component heading = Component.m_237110_("sea.velvarix.helm.course_value", new Object[]{
                String.format(Locale.ROOT, "%03d", Math.round(course) % 360),
                CompassRose.pointName(course)
        });
        Component speed = Component.m_237110_("sea.velvarix.helm.knots",
                new Object[]{String.format(Locale.ROOT, "%.1f", knots)});
        int speedW = font.m_92852_(speed);
        Layout.drawLeft(g, font, heading, tapeX, row, inner - speedW - 8, 0xFFE9F1F6);
        Layout.drawRight(g, font, speed, tapeX + inner, row, speedW + 2,
                ship.throttle() < 0F ? 0xFFF2B457 : 0xFF9DB0C0);
        row += ROW + 2;

        // -- gear + rudder row ---------------------------------------------------------------
        int half = (inner - 8) / 2;
        gear(g, font, tapeX, row, half, ship);
        rudder(g, font, tapeX + half + 8, row, half, ship);
        row += ROW + 2;

        // -- wind + hull row -----------------------------------------------------------------
        weather(g, font, tapeX, row, half, ship, course);
        hullState(g, font, tapeX + half + 8, row, half, ship);

        // -- anchor notice chip -------------------------------------------------------------
        // A chip under the panel while riding at anchor.
        if (ship.anchored()) {
            int chip = y + panelH + 3;
            HudStyle.chipCentered(g, width / 2, chip, Component.m_237115_("sea.velvarix.helm.anchor"),
                    0xFFF2B457, 0xFFE9F1F6);
        }

        // -- controls hint (fades in, then out after HINT_TICKS) -----------------------------
        if (helmTicks < HINT_TICKS) {
            // Fades in over the first 20 ticks, holds, then fades out over the last 30. Example:
            // helmTicks = 265 gives (280 - 265) / 30 = 0.5.
            float alpha = helmTicks < 20 ? helmTicks / 20F : helmTicks > HINT_TICKS - 30 ? (HINT_TICKS - helmTicks) / 30F : 1F;
            // Placed lower (+20) when the anchor chip is showing, so the hint does not overlap it.
            hints(g, font, x, panelW, y + panelH + (ship.anchored() ? 20 : 4), Mth.m_14036_(alpha, 0F, 1F),
                    ship.hull() <= 1);
        }

    }

    // -- the compass tape ---------------------------------------------------------------------

    /** Wrapped into 0-360, never negative. */
    private static float wrap(float degrees) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30. Adding 360 and taking %
        // again gives 330.
        return ((degrees % 360F) + 360F) % 360F;
    }

    /** Fade near the panel's edges - the tape vanishes gently rather than slicing mid-numeral. */
    private static int edgeAlpha(float px, int x, int w) {
        // Distance to the nearer edge of the tape. It is fully opaque once at least EDGE_FADE px
        // in, and transparent right at the edge.
        float d = Math.min(px - x, (x + w) - px);
        return Math.round(Mth.m_14036_(d / EDGE_FADE, 0F, 1F) * 255F);
    }

    /** Multiply a colour's alpha by {@code alpha}/255, leaving its RGB - the tape's edge fade. */
    private static int withAlpha(int colour, int alpha) {
        // Scales the existing alpha instead of replacing it, so colours that are already
        // translucent stay proportionally fainter.
        int a = ((colour >>> 24) & 0xFF) * alpha / 255;
        return (a << 24) | (colour & 0x00FFFFFF);
    }

    private static void tape(GuiGraphics g, Font font, int x, int y, int w, float view, float course, Minecraft mc) {
        int bottom = y + TAPE_H;
        g.m_280509_(x, y, x + w, bottom, TAPE);
        // A faint horizon line under the ticks.
        g.m_280509_(x, bottom - 1, x + w, bottom, 0x40CFE8F2);

        float pxPerDeg = w / DEGREES_SHOWN;
        float left = view - DEGREES_SHOWN / 2F;
        int base = bottom - 1;

        // Ticks every 5 degrees, labels every 45.
        int first = Mth.m_14143_(left / 5F) * 5;
        // deg may run below 0 or above 360 when the view straddles north. It is wrapped only for
        // choosing the style, while placement uses the raw value.
        for (int deg = first; deg <= left + DEGREES_SHOWN; deg += 5) {
            float px = x + (deg - left) * pxPerDeg;
            // Ticks that round off the tape are skipped, because the first and last steps can fall
            // just outside it.
            if (px < x || px > x + w - 1) {
                continue;
            }
            int wrapped = ((deg % 360) + 360) % 360;
            int ix = Math.round(px);
            int alpha = edgeAlpha(px, x, w);
            // Tick height ranks cardinals (7), then intercardinals (5), then every 15 degrees (3),
            // then the rest (2).
            int h = wrapped % 90 == 0 ? 7 : (wrapped % 45 == 0 ? 5 : (wrapped % 15 == 0 ? 3 : 2));
            int colour = wrapped == 0 ? NORTH : (wrapped % 45 == 0 ? TICK : Ink.alpha(TICK, 0.45F));
            g.m_280509_(ix, base - h, ix + 1, base, withAlpha(colour, alpha));

            if (wrapped % 45 == 0) {
                Component name = CompassRose.pointName(wrapped);
                int lw = font.m_92852_(name);
                int lx = ix - lw / 2;
                int labelColour = wrapped == 0 ? NORTH : (wrapped % 90 == 0 ? 0xFFE9F1F6 : 0xFF6C7F91);
                // The extra pixel on labels of even width keeps the text optically centred on the
                // 1 px tick.
                g.m_280614_(font, name, lx + ((lw % 2 == 0) ? 1 : 0), y + 2, withAlpha(labelColour, alpha), false);
            }
        }

        // -- the universal pointer: your bow ------------------------------------------------
        // Clamped and drawn only when it leaves the centre pin, so dead ahead reads as one true
        // mark rather than a pin with its own shadow.
        float shipRel = Mth.m_14177_(course - view);
        if (Math.abs(shipRel) > 2.5F) {
            // Clamped 3 degrees inside the tape's ends, so a bow far off to the side is held at
            // the edge instead of being lost.
            float px = x + w / 2F + Mth.m_14036_(shipRel, -DEGREES_SHOWN / 2F + 3F, DEGREES_SHOWN / 2F - 3F) * pxPerDeg;
            int ix = Math.round(px);
            g.m_280509_(ix - 2, base - 2, ix + 3, base - 1, 0xFFA8ECF3);
            g.m_280509_(ix - 1, base - 3, ix + 2, base - 2, 0xFFA8ECF3);
            g.m_280509_(ix, base - 4, ix + 1, base - 3, 0xFFA8ECF3);
        }

        // -- markers on the tape ------------------------------------------------------------
        // Drawn over the ticks, labels and the bow.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        Vec3 drop = dropTarget();
        Vec3 pinned = CourseTarget.pinnedHere() ? CourseTarget.pinnedAt() : null;
        // The drop mark is skipped when the pinned course lies within 8 blocks of it - one
        // place, one mark.
        if (drop != null && (pinned == null || pinned.m_82557_(drop) > 64.0)) {
            marker(g, x, y, w, view, pxPerDeg, eye, drop, 0xFFF29A4A, true);
        }
        // The pinned marker is drawn after the drop marker so it sits on top. It is passed null,
        // and so skipped, when no course is pinned here.
        marker(g, x, y, w, view, pxPerDeg, eye, pinned, 0xFFF2C75C, false);

        // -- wind: where it blows FROM -------------------------------------------------------
        windMark(g, x, y, w, view, pxPerDeg, mc);

        // -- the centre pin: a line down to the baseline and a notch over the top edge -------
        int cx = x + w / 2;
        g.m_280509_(cx, y + TAPE_H - 8, cx + 1, base, 0xFFF2C75C);
        g.m_280509_(cx - 3, y - 3, cx + 4, y - 2, 0xFFF2C75C);
        g.m_280509_(cx - 2, y - 2, cx + 3, y - 1, 0xFFF2C75C);
        g.m_280509_(cx - 1, y - 1, cx + 2, y, 0xFFFFE39B);
    }

    // -- the wind -------------------------------------------------------------------------------

    /**
     * Whence the wind blows here, on the tape: three short strokes that drift sideways over
     * time. Drawn only within 50 degrees of the view.
     */
    private static void windMark(GuiGraphics g, int x, int y, int w, float view, float pxPerDeg, Minecraft mc) {
        if (mc.f_91073_ == null) {
            return;
        }
        float from = windFrom(mc.f_91073_);
        float rel = Mth.m_14177_(from - view);
        // Kept 5 degrees inside each end, so the strokes, up to 7 px wide, are not clipped at the
        // tape's edges.
        if (Math.abs(rel) > DEGREES_SHOWN / 2F - 5F) {
            return;
        }
        float px = x + w / 2F + rel * pxPerDeg;
        int ix = Math.round(px);
        int wy = y + TAPE_H - 7;

        float drift = Ink.time() * 6F;
        for (int row = 0; row < 3; row++) {
            // The rows are out of phase by 1.3 radians so the strokes sway unevenly, and each
            // shift stays within -1..1 px.
            int shift = Math.round((float) Math.sin(drift + row * 1.3F));
            int len = row == 1 ? 7 : 5;
            g.m_280509_(ix - len / 2 + shift, wy + row * 2, ix - len / 2 + shift + len, wy + row * 2 + 1, 0xFFA8ECF3);
        }
    }

    /** The bearing the air blows FROM, as the tape measures it. */
    private static float windFrom(Level level) {
        float towards = Wind.towards(level);
        // Mojang yaw 0 = south; the blow direction from that yaw, converted onto the tape's
        // bearing, then flipped to WHENCE it comes.
        double bearing = CompassRose.bearing(-Mth.m_14031_(towards * 0.017453292F), Mth.m_14089_(towards * 0.017453292F));
        return wrap((float) bearing + 180F);
    }

    // -- markers --------------------------------------------------------------------------------

    /**
     * Where you would be dropped into this sea - the cached drop position - or null when there is
     * none or you are not at sea.
     */
    private static Vec3 dropTarget() {
        BlockPos cache = ClientSea.cache();
        return cache != null && ClientSea.atSea()
                ? new Vec3(cache.m_123341_() + 0.5, cache.m_123342_(), cache.m_123343_() + 0.5) : null;
    }

    /**
     * One {@link Vec3}-positioned marker on the tape, or at the edge if it lies beyond the
     * visible arc. The edge form is an arrow pointing the way to turn - so the drop never
     * silently vanishes because you corrected course past it.
     */
    private static void marker(GuiGraphics g, int x, int y, int w, float view, float pxPerDeg,
                               Vec3 eye, Vec3 target, int colour, boolean diamond) {
        if (target == null) {
            return;
        }
        float bearing = (float) CompassRose.bearing(target.f_82479_ - eye.f_82479_, target.f_82481_ - eye.f_82481_);
        float rel = Mth.m_14177_(bearing - view);
        // The same 3-degree inset as the bow pointer, so markers and the bow reach the edge at the
        // same point.
        float half = DEGREES_SHOWN / 2F - 3F;
        int mid = y + TAPE_H / 2 + 2;
        float pulse = 0.75F + 0.25F * Ink.breathe(Ink.time() * 5F);

        // The arrow is built from 4 columns, each one px shorter toward the tip, with the tip
        // pointing outward.
        if (Math.abs(rel) > half) {
            // Off the end of the tape: a stepped arrowhead at the edge nearest the target,
            // pointing on round.
            boolean right = rel > 0F;
            int tip = right ? x + w - 3 : x + 3;
            int tint = HudStyle.fade(colour, 0.85F);
            for (int i = 0; i < 4; i++) {
                int col = right ? tip - i : tip + i;
                g.m_280509_(col, mid - i, col + 1, mid + i + 1, tint);
            }
            return;
        }

        float px = x + w / 2F + rel * pxPerDeg;
        int tint = HudStyle.fade(colour, pulse);
        Markers.pin(g, px, y + TAPE_H - 2, diamond ? 11F : 9F, tint);
    }

    // -- lines ----------------------------------------------------------------------------------

    /**
     * The route line: distance to the pinned course or the drop, else to open sea or to the
     * harbour - or null.
     */
    private static Component targetLine(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        Vec3 target;
        Component name;
        // A pinned course overrides the drop target.
        if (CourseTarget.pinnedHere()) {
            target = CourseTarget.pinnedAt();
            Component pinned = CourseTarget.pinnedName();
            name = pinned != null ? pinned : Component.m_237115_("sea.velvarix.helm.course");
        } else {
            target = dropTarget();
            name = null;
            SeaSpot spot = ClientSea.active();
            if (target != null) {
                name = spot != null ? Component.m_237115_(spot.nameKey())
                        : Component.m_237115_("sea.velvarix.helm.course");
            }
        }
        if (target != null) {
            double dx = target.f_82479_ - player.m_20185_();
            double dz = target.f_82481_ - player.m_20189_();
            // The distance is horizontal only, so height differences are ignored.
            long dist = Math.round(Math.sqrt(dx * dx + dz * dz));
            return Component.m_237110_("sea.velvarix.helm.target", new Object[]{name, Units.metres(dist)});
        }

        // Nothing chosen: say how far it is out of the bay to open sea.
        if (mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS)) {
            int index = IslandManager.indexAt(player.m_20183_());
            if (index >= 0) {
                BlockPos centre = IslandManager.centerOf(index);
                double dist = Math.hypot(player.m_20185_() - centre.m_123341_(),
                        player.m_20189_() - centre.m_123343_());
                // Clamped at 0 so the figure never goes negative once outside the bay radius.
                long left = Math.max(0, Math.round(Boundary.bayRadius() - dist));
                return Component.m_237110_("sea.velvarix.helm.to_open_sea", new Object[]{Units.metres(left)});
            }
        }

        // Riding at sea with a harbour on record: how far home is.
        if (ClientSea.atSea()) {
            ClientSea.Harbour own = ClientSea.ownHarbour();
            if (own != null) {
                long dist = Math.round(Math.hypot(own.x() - player.m_20185_(), own.z() - player.m_20189_()));
                return Component.m_237110_("sea.velvarix.helm.to_harbour", new Object[]{Units.metres(dist)});
            }
        }
        return null;
    }

    // -- vitals lines ---------------------------------------------------------------------------

    /**
     * Where the wind blows from and how strong it is, named in words, with a small vane showing
     * it relative to the bow. The colour tells how much the wind is driving the ship.
     */
    private static void weather(GuiGraphics g, Font font, int x, int y, int w,
                                ShipEntity ship, float course) {
        float towards = Wind.towards(ship.m_9236_());
        float strength = Wind.strength(ship.m_9236_());
        // The wind line names WHENCE it blows - the same reading the tape's mark shows.
        Component text = Component.m_237110_("sea.velvarix.helm.wind_from", new Object[]{
                CompassRose.pointName(windFrom(ship.m_9236_())),
                Component.m_237115_("sea.velvarix.helm.wind." + Wind.strengthKey(strength))
        });

        // A tiny vane - the wind's direction relative to your bow.
        int lw = 0;
        // The angle is relative to the ship's yaw, so the vane turns with the bow, and the dot at
        // the end marks the way the wind blows toward.
        float angle = (float) Math.toRadians(Mth.m_14177_(towards - ship.m_146908_()));
        int cx = x + 4;
        int cy = y + 4;
        for (int i = -4; i <= 4; i++) {
            int px = cx + Math.round(Mth.m_14031_(angle) * i);
            int py = cy - Math.round(Mth.m_14089_(angle) * i);
            g.m_280509_(px, py, px + 1, py + 1, 0xFFA8ECF3);
        }
        int hx = cx + Math.round(Mth.m_14031_(angle) * 4F);
        int hy = cy - Math.round(Mth.m_14089_(angle) * 4F);
        g.m_280509_(hx - 1, hy - 1, hx + 2, hy + 2, 0xFFA8ECF3);

        // Colour reads the one number that matters: how much it is driving you.
        float sail = ship.rowboat() ? 1F : Wind.sailFactor(ship.m_9236_(), ship.m_146908_());
        int colour = ship.rowboat() ? 0xFFE9F1F6
                : sail > 0.8F ? 0xFF74D69A : sail > 0.5F ? 0xFFE9F1F6 : 0xFFF2B457;
        Layout.drawLeft(g, font, text, x + 13, y, w - 13, colour);
    }

    /**
     * Hull condition as a percentage and a bar, changing colour above 60 and above 25.
     */
    private static void hullState(GuiGraphics g, Font font, int x, int y, int w, ShipEntity ship) {
        int condition = ship.condition();
        int lw = Layout.drawLeft(g, font, Component.m_237115_("sea.velvarix.helm.hull"), x, y, w / 2, 0xFF9DB0C0);

        Component value = Component.m_237113_(condition + "%");
        int vw = font.m_92852_(value);
        int colour = condition > 60 ? 0xFF74D69A : condition > 25 ? 0xFFF2C75C : 0xFFF2B457;
        Layout.drawRight(g, font, value, x + w, y, vw + 2, colour);

        int barX = x + lw + 5;
        // The bar is kept at least 16 px wide even if that overlaps the label or value on very
        // narrow panels.
        int barW = Math.max(16, w - lw - vw - 11);
        int barY = y + 2;
        g.m_280509_(barX, barY, barX + barW, barY + 5, 0xB0000000);
        // condition is assumed to lie between 0 and 100. A larger value would draw the fill past
        // the bar.
        g.m_280509_(barX + 1, barY + 1, barX + 1 + Math.round((barW - 2) * condition / 100F),
                barY + 4, colour);
    }

    /**
     * The sail setting (or oars) in words, with the throttle as a bar: a reverse zone left of
     * the stop mark, forward to the right. The bar is left out when it would be too narrow.
     */
    private static void gear(GuiGraphics g, Font font, int x, int y, int w, ShipEntity ship) {
        float throttle = ship.throttle();
        int sail = ship.sail();
        String step = sail < 0 ? "reverse" : sail == 0 ? "stop" : sail == 1 ? "slow" : sail == 2 ? "half" : "full";

        // A rowboat has no sails to set: the lever reads as rowing, resting or reverse.
        boolean oars = ship.rowboat();
        Component label = Component.m_237115_(oars ? "sea.velvarix.helm.oars" : "sea.velvarix.helm.sails");
        Component value = Component.m_237115_(oars ? (throttle > 0.05F ? "sea.velvarix.helm.rowing"
                : throttle < -0.05F ? "sea.velvarix.helm.gear.reverse" : "sea.velvarix.helm.resting")
                : "sea.velvarix.helm.gear." + step);

        int lw = Layout.drawLeft(g, font, label, x, y, w / 3, 0xFF9DB0C0);
        int vw = font.m_92852_(value);
        int barX = x + lw + 5;
        int barW = w - lw - vw - 11;
        Layout.drawRight(g, font, value, x + w, y, vw + 2, throttle < -0.05F ? 0xFFF2B457 : 0xFFE9F1F6);
        // A bar under 16 px would not read, so only the label and the value are drawn.
        if (barW < 16) {
            return;
        }

        int barY = y + 2;
        g.m_280509_(barX, barY, barX + barW, barY + 5, 0xB0000000);
        // Reverse zone is the first slice (26%), forward the rest - so zero-throttle has a
        // position of its own instead of sitting on the bar's edge.
        int zero = barX + Math.round(barW * 0.26F);

        if (throttle >= 0F) {
            // Forward throttle fills from the stop mark, scaled to the forward part of the bar,
            // with the colour graded along it.
            int end = zero + Math.round((barX + barW - zero) * throttle);
            for (int px = zero; px < end; px++) {
                // Math.max avoids dividing by zero when the forward part has no width.
                float k = (float) (px - zero) / Math.max(1, barX + barW - zero);
                g.m_280509_(px, barY + 1, px + 1, barY + 4, Ink.mix(0xFF2E93AC, 0xFFA8ECF3, k));
            }
        } else {
            // Reverse grows leftward from "stop", warning-coloured: you are going backwards.
            int start = zero - Math.round((zero - barX) * Math.min(1F, -throttle / 0.35F));
            g.m_280509_(start, barY + 1, zero, barY + 4, 0xFFF2B457);
        }

        // "Stop" mark.
        g.m_280509_(zero, barY - 1, zero + 1, barY + 6, 0xAAFFFFFF);
        // Tick marks at a quarter, half and three-quarters of the forward range.
        for (int i = 1; i < 4; i++) {
            int sx = zero + (barX + barW - zero) * i / 4;
            g.m_280509_(sx, barY, sx + 1, barY + 5, 0x55000000);
        }
    }

    /** The rudder's deflection as a needle on a bar centred at straight ahead. */
    private static void rudder(GuiGraphics g, Font font, int x, int y, int w, ShipEntity ship) {
        Component label = Component.m_237115_("sea.velvarix.helm.rudder");
        int lw = Layout.drawLeft(g, font, label, x, y, w / 3, 0xFF9DB0C0);
        int barX = x + lw + 5;
        int barW = Math.max(24, w - lw - 5);
        int barY = y + 2;
        g.m_280509_(barX, barY + 1, barX + barW, barY + 4, 0xB0000000);
        // Centre mark.
        int mid = barX + barW / 2;
        g.m_280509_(mid, barY - 1, mid + 1, barY + 6, 0xAAFFFFFF);
        // End stops.
        g.m_280509_(barX, barY, barX + 1, barY + 5, 0x66FFFFFF);
        g.m_280509_(barX + barW - 1, barY, barX + barW, barY + 5, 0x66FFFFFF);

        // The needle is kept 2 px inside each end so it stays clear of the end stops. rudder() is
        // read as lying between -1 and 1.
        int needle = mid + Math.round(ship.rudder() * (barW / 2F - 2F));
        // A fill from centre to the needle - that length IS the turn you selected.
        int from = Math.min(mid, needle);
        int to = Math.max(mid, needle);
        // The extra +1 makes the fill cover the needle's own column, so it is visible even when
        // the rudder is centred.
        g.m_280509_(from, barY + 1, to + 1, barY + 4, Ink.alpha(0xFFF2C75C, 0.45F));
        g.m_280509_(needle - 1, barY - 1, needle + 2, barY + 6, 0xFFF2C75C);
    }

    // -- hints ----------------------------------------------------------------------------------

    /**
     * The controls in muted text under the panel, wrapped to its width and centred on a band of
     * the tape's colour, faded by {@code alpha}.
     */
    private static void hints(GuiGraphics g, Font font, int x, int w, int y, float alpha, boolean stuckGear) {
        Component line = Component.m_237115_(stuckGear ? "sea.velvarix.helm.hint_oars" : "sea.velvarix.helm.hint");
        List<FormattedCharSequence> lines = WrapCache.split(font, line, w - PAD * 2);
        // Each line is 10 px tall, plus top padding.
        int h = PAD - 1 + lines.size() * 10;

        g.m_280509_(x, y, x + w, y + h, HudStyle.fade(TAPE, alpha));
        g.m_280509_(x, y + h - 1, x + w, y + h, HudStyle.fade(0xFF6FD0DD, alpha * 0.7F));
        int ly = y + PAD - 2;
        for (FormattedCharSequence l : lines) {
            // Each line is centred on its own measured width.
            g.m_280649_(font, l, x + (w - font.m_92724_(l)) / 2, ly, HudStyle.fade(0xFF9DB0C0, alpha), false);
            ly += 10;
        }
    }
}
