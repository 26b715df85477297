package com.velvarix.client;

import com.velvarix.client.render.WorldLabels;
import com.velvarix.entity.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where you left your ship. While you are not aboard, the nearest sailing ship you own within
 * range gets a marker on screen showing its distance, or an arrow at the screen edge when it is
 * out of view. Nearby the marker is hidden. The lookup walks the entity list, so it only runs
 * every tenth tick.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ShipMarker implements IGuiOverlay {
    public static final ShipMarker INSTANCE = new ShipMarker();

    /** Below this distance the marker is hidden. */
    private static final double NEAR = 5.0;
    /**
     * Ships farther than this are never chosen; the scan compares squared distances against it.
     */
    private static final double FAR = 320.0;

    /**
     * Weak, so a ship unloaded from the client world can still be collected; the render checks for
     * null and removal.
     */
    private static WeakReference<ShipEntity> mine = new WeakReference<>(null);

    private ShipMarker() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // Cleared when no world or player exists so no ship is kept between worlds.
            mine = new WeakReference<>(null);
            return;
        }
        // Scans only on ticks where the player's tick count divides by ten.
        if (mc.f_91074_.f_19797_ % 10 != 0) return;
        ShipEntity best = null;
        double bestDistance = FAR * FAR;
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (!(entity instanceof ShipEntity ship)) continue;
            // Only ships that are sailing and whose owner is this player are candidates.
            if (!ship.sailing() || !mc.f_91074_.m_20148_().equals(ship.ownerId())) continue;
            double d = ship.m_20280_(mc.f_91074_);
            if (d < bestDistance) {
                bestDistance = d;
                best = ship;
            }
        }
        // Replaced on every scan, so when nothing qualifies the marker disappears.
        mine = new WeakReference<>(best);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        if (!WorldLabels.available(g)) return;
        WorldLabels.begin(g);
        try {
            marker(g, partialTick, WorldLabels.width(), WorldLabels.height());
        } finally {
            WorldLabels.end(g);
        }
    }

    private void marker(GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        ShipEntity ship = mine.get();
        if (ship == null || ship.m_213877_() || mc.f_91074_ == null) return;
        // Hidden while the HUD is switched off or any screen is open.
        if (mc.f_91066_.f_92062_ || mc.f_91080_ != null) return;
        if (mc.f_91074_.m_20202_() instanceof ShipEntity) return; // already aboard

        if (!WorldLabels.available(g)) return;

        // Anchored 2.4 blocks above the ship's interpolated position.
        Vec3 at = ship.m_20318_(partialTick).m_82520_(0.0, 2.4, 0.0);
        // Uses unpartial positions, so the number shown can lag a fraction of a tick behind the
        // anchor.
        double distance = mc.f_91074_.m_20182_().m_82554_(ship.m_20182_());
        if (distance < NEAR) return;

        Font f = mc.f_91062_;
        Component label = Component.m_237110_("hud.velvarix.ship_marker", Math.round(distance));
        int labelW = f.m_92852_(label);
        WorldLabels.Spot spot = WorldLabels.project(at);
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // Lift the marker above other HUD layers.
        pose.m_252880_(0.0F, 0.0F, 150.0F);

        // Drawn in place only when the projection exists and leaves 12 pixels at the sides, 24 at
        // the top and 40 at the bottom; any other case falls through to the edge arrow.
        if (spot != null && spot.x() >= 12 && spot.x() <= width - 12
                && spot.y() >= 24 && spot.y() <= height - 40) {
            int cx = WorldLabels.snap(spot.x());
            int cy = WorldLabels.snap(spot.y());
            arrowDown(g, cx, cy - 4);
            plate(g, f, label, cx - (labelW + 8) / 2, cy - 18, labelW);
        } else {
            // Off-screen: pin to the screen edge on the side the ship lies.
            double dx = ship.m_20185_() - mc.f_91074_.m_20185_();
            double dz = ship.m_20189_() - mc.f_91074_.m_20189_();
            // Compass yaw towards the ship, in the same convention as the player's yaw, so the
            // wrapped difference is signed left or right.
            float towards = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float rel = Mth.m_14177_(towards - mc.f_91074_.m_146908_());
            // Positive means the ship lies to the right of where the player faces; exactly zero
            // goes left.
            boolean right = rel > 0F;
            int cy = height / 2 + 24;
            if (right) {
                arrowSide(g, width - 6, cy, true);
                plate(g, f, label, width - 14 - labelW - 8, cy - 6, labelW);
            } else {
                arrowSide(g, 6, cy, false);
                plate(g, f, label, 14, cy - 6, labelW);
            }
        }
        pose.m_85849_();
    }

    /** Draws the label on a dark plate with an accent line along its bottom edge. */
    private static void plate(GuiGraphics g, Font f, Component label, int x, int y, int labelW) {
        // Four pixels of padding on each side; the plate is 13 pixels tall, and its last row is
        // the accent line.
        int w = labelW + 8;
        g.m_280509_(x, y, x + w, y + 13, 0xC80B1620);
        g.m_280509_(x, y + 12, x + w, y + 13, 0xFF6FD0DD);
        g.m_280614_(f, label, x + 4, y + 3, 0xFF6FD0DD, false);
    }

    private static void arrowDown(GuiGraphics g, int cx, int top) {
        for (int i = 0; i < 4; i++) {
            // Each row is two pixels narrower than the one above: 7, 5, 3, 1, ending in a point.
            g.m_280509_(cx - 3 + i, top + i, cx + 4 - i, top + i + 1, 0xFF6FD0DD);
        }
    }

    /** {@code right} aims the chevron the way the eye must turn. */
    private static void arrowSide(GuiGraphics g, int tip, int cy, boolean right) {
        for (int i = 0; i < 4; i++) {
            int x = right ? tip - i : tip + i;
            // Each column grows by two pixels as it moves away from the tip, forming the chevron.
            g.m_280509_(x, cy - i, x + 1, cy + i + 1, 0xFF6FD0DD);
        }
    }
}
