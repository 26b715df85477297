package com.velvarix.client.render;

import com.velvarix.client.ClientAfk;
import com.velvarix.client.ClientCorpse;
import com.velvarix.client.WreckLabel;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Draws the labels that float over spots in the world, on the HUD, under the hotbar: the wreck
 * the course sends the player to ({@link WreckLabel}), the player's own corpse
 * ({@link ClientCorpse}) and each other idle player's "AFK" tag ({@link ClientAfk#tag}), faded out
 * with its distance from the camera. Each is projected through {@link WorldLabels} at the HUD's
 * scale.
 *
 * <p>After joining a world the labels fade in, so the first frames, projected before the camera
 * has settled, do not flash at the wrong place.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class LabelOverlay implements IGuiOverlay {
    public static final LabelOverlay INSTANCE = new LabelOverlay();

    /** How long the labels take to fade in after joining. */
    private static final long FADE_IN_MS = 400L;

    /** AFK tags are fully shown within this many blocks of the camera and gone beyond the far range. */
    private static final double TAG_NEAR = 16.0, TAG_FAR = 32.0;

    /** When the labels were first drawn in this world; 0 before that. */
    private static long since;

    private LabelOverlay() {}

    /** Called on leaving a world: the next one fades its labels in again. */
    public static void forget() {
        since = 0L;
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics g, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player or a usable projection nothing is drawn, and the fade clock does not
        // start.
        if (mc.f_91074_ == null || !WorldLabels.available(g)) return;
        long now = Util.m_137550_();
        // The first frame that gets this far starts the fade clock.
        if (since == 0L) since = now;
        // Alpha is the elapsed share of FADE_IN_MS, so 200 ms after the first frame it is 0.5.
        float alpha = Mth.m_14036_((now - since) / (float) FADE_IN_MS, 0f, 1f);
        // The very first frame has alpha 0 and draws nothing.
        if (alpha <= 0.01f) return;

        WorldLabels.begin(g);
        // This colour tints everything drawn until it is reset in the finally block.
        g.m_280246_(1f, 1f, 1f, alpha);
        try {
            WreckLabel.render(g, mc);
            ClientCorpse.render(g, mc);
            afkTags(g, mc, alpha, partialTick);
        } finally {
            g.m_280246_(1f, 1f, 1f, 1f);
            WorldLabels.end(g);
        }
    }

    /** Each other idle player's tag over their head; the player's own idleness shows as a HUD chip. */
    private static void afkTags(GuiGraphics g, Minecraft mc, float alpha, float partialTick) {
        for (Player p : mc.f_91073_.m_6907_()) {
            // The player's own tag is never drawn over his head.
            Component tag = p == mc.f_91074_ ? null : ClientAfk.tag(p);
            if (tag == null) continue;
            // Above the name tag, which floats half a block over the head.
            Vec3 over = p.m_20318_(partialTick).m_82520_(0, p.m_20206_() + 0.8, 0);
            float fade = WorldLabels.fade(over.m_82554_(WorldLabels.camera()), TAG_NEAR, TAG_FAR);
            // Projection only runs for a tag that is still visible, and a null spot is skipped.
            WorldLabels.Spot spot = fade > 0f ? WorldLabels.project(over) : null;
            if (spot == null) continue;
            // Each tag overwrites the tint with the fade-in times its own distance fade.
            g.m_280246_(1f, 1f, 1f, alpha * fade);
            // Subtracting half the width centres the text on the spot.
            g.m_280614_(mc.f_91062_, tag, WorldLabels.snap(spot.x() - mc.f_91062_.m_92852_(tag) / 2f),
                    WorldLabels.snap(spot.y() - 4f), 0xFFFFFFFF, true);
        }
    }
}
