package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.location.FishingLocation;
import com.velvarix.sea.SeaSpot;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Discovery and drawing of the shipped voyage background shots, kept
 * client-side.
 *
 * <p>Shots live in two places: isle scenes (up to four variants per kit) and a
 * small set of larger stills. Discovery orders them to match the destination
 * and shuffles the rest in behind. Drawing is "cover + slow drift + crossfade":
 * the image is scaled to cover the band, drifts over its life, and dissolves
 * into the next shot.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class VoyageShots {

    /** Source size of the stills. */
    public static final int TEX_W = 640;
    /**
     * Both constants are fixed source sizes, not read from the file; a still of another size would
     * be cropped or stretched.
     */
    public static final int TEX_H = 360;

    /** Stills, each ordered first for one destination kind. */
    private static final String[] NAMES = {
            "sea_1",     "sea_2",     "sea_3",
            "island_1",  "island_2",
            "harbour_1", "harbour_2", "harbour_3",
            "zone_1",    "zone_2"
    };

    /** Every discovered still, in NAMES order — populated on first use. */
    private static List<ResourceLocation> found = null;

    /** Source size of the isle scenes. */
    public static final int ISLE_W = 800;
    /**
     * The isle scenes are 800x450. size() picks this pair by the "/voyage/isle/" path segment.
     */
    public static final int ISLE_H = 450;

    private VoyageShots() {}

    /** Every still the pack ships, in a stable order. */
    public static List<ResourceLocation> all() {
        // The first result is cached for the whole session, so stills added by a later resource
        // reload stay unseen.
        if (found != null) return found;
        List<ResourceLocation> out = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (String name : NAMES) {
            ResourceLocation id = VelvaRix.id("textures/gui/voyage/" + name + ".png");
            if (resources.m_213713_(id).isPresent()) out.add(id);
        }
        found = List.copyOf(out);
        return found;
    }

    /**
     * The isle scenes of one kit that exist in the resources — up to four
     * variants named {@code <kit>_1..<kit>_4}.
     */
    public static List<ResourceLocation> ofIsle(String kit) {
        List<ResourceLocation> out = new ArrayList<>();
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        for (int n = 1; n <= 4; n++) {
            ResourceLocation id = VelvaRix.id(
                    "textures/gui/voyage/isle/" + kit + "_" + n + ".png");
            if (resources.m_213713_(id).isPresent()) out.add(id);
        }
        return out;
    }

    /**
     * Shots for one passage: a zone's own isle kit, the home kit, or for the
     * open sea up to three isle scenes from shuffled sea spots. Falls back to
     * {@link #forDestination(String)} when none exist.
     */
    public static List<ResourceLocation> forVoyage(FishingLocation zone, String nameKey) {
        List<ResourceLocation> out = new ArrayList<>();
        if (zone != null) {
            // m_135815_ is the path part of the zone id, so the kit is "zone_<path>".
            out.addAll(ofIsle("zone_" + zone.id().m_135815_()));
        } else if (nameKey.contains("home")) {
            out.addAll(ofIsle("home"));
        } else if (nameKey.contains("open_sea")) {
            List<SeaSpot> spots = new ArrayList<>(List.of(SeaSpot.values()));
            Collections.shuffle(spots);
            for (SeaSpot spot : spots) {
                List<ResourceLocation> isle = ofIsle("sea_" + spot.id());
                // The index is rotated by the current output size, so consecutive spots use
                // variants 1, 2, 3 where a kit has that many. With two variants the third pick
                // takes the second again (2 % 2 = 0 gives the first).
                if (!isle.isEmpty()) out.add(isle.get(out.size() % isle.size()));
                if (out.size() >= 3) break;
            }
        }
        // An empty result falls back to the stills, which can themselves be empty; slideshow then
        // draws nothing.
        if (out.isEmpty()) return forDestination(nameKey);
        return out;
    }

    /** Source pixel size of one shot: isle scenes and stills differ. */
    private static int[] size(ResourceLocation shot) {
        return shot.m_135815_().contains("/voyage/isle/")
                ? new int[]{ISLE_W, ISLE_H}
                : new int[]{TEX_W, TEX_H};
    }

    /** Shots already switched to linear filtering — see draw(). */
    private static final Set<ResourceLocation> SMOOTH = new HashSet<>();

    /**
     * Stills ordered to match a destination's name key: {@code open_sea} →
     * sea first, {@code home} → island first, {@code harbour} or
     * {@code spawn} → harbour first, otherwise zone first; the rest shuffle
     * in behind.
     */
    public static List<ResourceLocation> forDestination(String nameKey) {
        // The checks run in order, so a key holding both "open_sea" and "home" counts as sea.
        String want = nameKey.contains("open_sea") ? "sea_"
                : nameKey.contains("home") ? "island_"
                : nameKey.contains("harbour") || nameKey.contains("spawn") ? "harbour_"
                : "zone_";
        List<ResourceLocation> first = new ArrayList<>();
        List<ResourceLocation> rest = new ArrayList<>();
        for (ResourceLocation shot : all()) {
            (shot.m_135815_().contains("/" + want) ? first : rest).add(shot);
        }
        // Only the tail is shuffled. Matching stills keep their NAMES order at the front.
        Collections.shuffle(rest);
        first.addAll(rest);
        return first;
    }

    public static boolean available() {
        return !all().isEmpty();
    }

    /**
     * Paints one shot into the band {@code [top,bottom)} of a column
     * {@code width} wide: cover-scaled, drifting across the image over
     * {@code progress} (0..1), and faded by {@code alpha}. {@code seed} picks
     * the drift direction.
     */
    public static void draw(GuiGraphics g, ResourceLocation shot, int top, int bottom,
            int width, float progress, int seed, float alpha) {
        int h = bottom - top;
        // An alpha of 0.01 or below is skipped as invisible, which also spares the crossfade its
        // first faint frames.
        if (h <= 0 || alpha <= 0.01f) return;

        // Switch each shot to linear filtering once.
        int[] size = size(shot);
        // These locals shadow the class constants on purpose. The rest of draw() uses the size of
        // this shot.
        int TEX_W = size[0];
        int TEX_H = size[1];
        // add() returns true only the first time, so the filter is set once per shot for the
        // session.
        if (SMOOTH.add(shot)) {
            Minecraft.m_91087_().m_91097_().m_118506_(shot).m_117960_(true, false);
        }

        // Scale so the shot covers the whole band, zooming in slowly.
        float zoom = Mth.m_14179_(progress, 1.03f, 1.10f);
        // The larger of the two ratios makes both axes covered. A 400x100 band on a 640x360 still
        // gives max(0.625, 0.278) = 0.625, times a zoom of 1.03 to 1.10. The zoom keeps some spare
        // image even on the axis that fits exactly.
        float cover = Math.max((float) width / TEX_W, (float) h / TEX_H) * zoom;
        float viewW = width / cover;      // visible source width
        float viewH = h / cover;          // visible source height

        // Pan across the part the crop leaves out, direction picked by seed.
        float room = TEX_W - viewW;
        // The pan runs from -40% to +40% of the spare width around centre as progress goes 0 to 1.
        // An even seed pans one way and an odd seed the other.
        float drift = (seed % 2 == 0 ? 1f : -1f) * (progress - 0.5f) * room * 0.80f;
        // The clamp keeps the crop inside the image if progress leaves 0..1.
        float u = Mth.m_14036_((TEX_W - viewW) / 2f + drift, 0f, Math.max(0f, TEX_W - viewW));
        // seed % 3 - 1 gives up, still or down, but is -3..-1 for a negative seed. The clamp
        // bounds that.
        float v = Mth.m_14036_((TEX_H - viewH) / 2f
                + (seed % 3 - 1) * (progress - 0.5f) * (TEX_H - viewH) * 0.6f,
                0f, Math.max(0f, TEX_H - viewH));

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.m_280246_(1f, 1f, 1f, alpha);
        g.m_280411_(shot, 0, top, width, h, u, v,
                Math.max(1, Math.round(viewW)), Math.max(1, Math.round(viewH)), TEX_W, TEX_H);
        // The tint is reset so later GUI draws are not faded.
        g.m_280246_(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * A slideshow over the band: each whole step of {@code time} shows the next
     * shot, drifting while it holds and crossfaded into the following one over
     * the last 15% of the hold.
     */
    public static void slideshow(GuiGraphics g, List<ResourceLocation> shots,
            int top, int bottom, int width, float time, float alpha) {
        if (shots.isEmpty()) return;
        // The integer part picks the shot and the fraction is progress within its hold. floorMod
        // keeps negative times valid.
        int hold = Mth.m_14143_(time);
        float within = time - hold;
        ResourceLocation now = shots.get(Math.floorMod(hold, shots.size()));
        draw(g, now, top, bottom, width, within, hold, alpha);
        // The tail of one hold fades in the head of the next.
        float blend = Mth.m_14036_((within - 0.85f) / 0.15f, 0f, 1f);
        if (blend > 0f && shots.size() > 1) {
            ResourceLocation next = shots.get(Math.floorMod(hold + 1, shots.size()));
            // The next shot is drawn at progress 0 and seed hold+1, the same values it will have
            // when its own hold begins. That keeps the handover seamless.
            draw(g, next, top, bottom, width, 0f, hold + 1, alpha * blend);
        }
    }
}
