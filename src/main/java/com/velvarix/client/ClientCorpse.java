package com.velvarix.client;

import com.velvarix.client.render.WorldLabels;
import com.velvarix.net.s2c.S2CCorpseMark;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The client's memory of where this player's corpse lies, as sent by the
 * server, and the floating banner drawn over that spot.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientCorpse {

    /**
     * Null until a mark arrives and again after forget(); every reader checks at for null before
     * using the other fields.
     */
    private static ResourceLocation dimension;
    private static Vec3 at;
    /**
     * Wall-clock millis when the mark expires; only meaningful while at is non-null.
     */
    private static long until;

    private ClientCorpse() {
    }

    /** Remember a mark; a zero or negative duration forgets the corpse. */
    public static void accept(S2CCorpseMark mark) {
        if (mark.seconds <= 0) {
            forget();
            return;
        }
        dimension = mark.dimension;
        at = new Vec3(mark.x, mark.y, mark.z);
        // The duration is widened to long before multiplying, so a large seconds value cannot
        // overflow int; 90 seconds gives now + 90000.
        until = System.currentTimeMillis() + mark.seconds * 1000L;
    }

    /** The corpse's point when it lies in the level's dimension and the mark is live. */
    public static Vec3 at(Level level) {
        if (at == null || level == null || System.currentTimeMillis() > until) {
            return null;
        }
        // Compares the level's dimension id against the stored one; a mark from another dimension
        // yields null rather than a wrong point.
        return level.m_46472_().m_135782_().equals(dimension) ? at : null;
    }

    /** The corpse's point when it lies in the given dimension and the mark is live. */
    public static Vec3 atIn(ResourceLocation where) {
        if (at == null || System.currentTimeMillis() > until) {
            return null;
        }
        return where.equals(dimension) ? at : null;
    }

    /**
     * Leaves until untouched; the null at is what marks the corpse as gone.
     */
    public static void forget() {
        dimension = null;
        at = null;
    }

    /**
     * The banner: a card pinned over the marked spot with the distance and the
     * remaining time - re-projected every frame so it follows the camera.
     */
    public static void render(GuiGraphics g, Minecraft mc) {
        if (at == null || mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // An expired mark is dropped here, on the next frame, so the getters need not clear it
        // themselves.
        if (System.currentTimeMillis() > until) {
            forget();
            return;
        }
        if (!mc.f_91073_.m_46472_().m_135782_().equals(dimension)) {
            return;
        }
        // Projected 1.1 blocks above the corpse point; a null spot means the point does not
        // project to the screen and nothing is drawn.
        WorldLabels.Spot spot = WorldLabels.project(at.m_82520_(0.0D, 1.1D, 0.0D));
        if (spot == null) {
            return;
        }
        Font font = mc.f_91062_;
        int metres = (int) Math.round(Math.sqrt(mc.f_91074_.m_20238_(at)));
        // Clamped at zero so a frame landing just before expiry never shows negative time; 125
        // seconds left shows 2 and "05".
        long left = Math.max(0L, (until - System.currentTimeMillis()) / 1000L);
        Component text = Component.m_237110_("corpse.velvarix.mark",
                metres, left / 60L, String.format("%02d", left % 60L));
        int w = font.m_92852_(text);
        // Centres the text on the projected point horizontally.
        int x = Math.round(spot.x() - w / 2.0F);
        int y = Math.round(spot.y() - 4.0F);
        g.m_280509_(x - 3, y - 2, x + w + 2, y + 10, 0xA0000000); // dark plate
        g.m_280509_(x - 3, y + 10, x + w + 2, y + 11, 0xFFE0913F); // accent line
        g.m_280614_(font, text, x, y, 0xFFFFE9C8, false);
    }
}
