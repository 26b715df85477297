/*
 * Draws an animated ocean backdrop into an area of any size on every render call. Each frame it
 * advances a shared clock, rebuilds the randomized fish, bubble, cloud, star, gull and kelp arrays
 * when the configured counts or the biome call for it, moves fish and bubbles, then paints back to
 * front: sky and water, fish, far waves, ships, and near waves with overlays. The waveY surface
 * function is reused by the wave crests, foam, ships and fishing float so they all ride the same
 * water. Objects keep their positions as fractions of the area and are scaled to pixels only when
 * drawn. setBiome only empties arrays, and the next render refills them.
 */
package com.velvarix.client.ocean;

import com.velvarix.VelvaRixConfig;
import com.mojang.math.Axis;

import java.util.Arrays;
import java.util.Comparator;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

/** Wave-layered ocean scene drawn into any {@code width x height} area. */
public class OceanScene {
    /**
     * Captured once when the class loads; every scene measures its clock from this same instant.
     */
    private static final long START = Util.m_137550_();
    private static final int WAVE_LAYERS = 5;
    private static final float WAVE_STEP = 4.0F;

    /**
     * One generator feeds every spawned object, each bubble respawn position and each new landmark
     * seed.
     */
    private final RandomSource random = RandomSource.m_216335_(15817895L);
    private OceanBiome biome = OceanBiome.REEF;
    /**
     * Empty arrays act as markers: populate compares lengths against the wanted counts and
     * rebuilds on any mismatch.
     */
    private Fish[] fish = new Fish[0];
    private Bubble[] bubbles = new Bubble[0];
    private Cloud[] clouds = new Cloud[0];
    private Star[] stars = new Star[0];
    private Gull[] gulls = new Gull[0];
    private Kelp[] kelp = new Kelp[0];
    /**
     * Set at construction so the first frame's step is measured from when the scene was created.
     */
    private float lastTime = time();
    /**
     * Passed to every IslandArt call, and replaced by setBiome, so the landmark shape changes only
     * when the biome does.
     */
    private long landmarkSeed = 0x4D2L;
    /**
     * Side length of a fish sprite as drawn; drawSprite scales by size / SPRITE, so a 32-pixel
     * fish uses a factor of 0.5.
     */
    private static final int SPRITE = 64;

    /** Animation clock in seconds, scaled by the speed setting. */
    public static float time() {
        // The speed setting multiplies the whole elapsed span rather than each step, so changing
        // it mid-run makes the clock jump. render bounds its step so the simulation cannot leap
        // with it.
        return (Util.m_137550_() - START) / 1000.0f * VelvaRixConfig.animationSpeed();
    }

    /** Horizon, snapped to the pixel grid for crisp blocks. */
    public static float horizon(int height) {
        // For a height of 480, 0.42 places the horizon near 201.6 before snapping, leaving the
        // lower 58% for water.
        return RenderUtil.snap(height * 0.42f);
    }

    public OceanBiome biome() {
        return biome;
    }

    /** Selecting a different biome rebuilds its species mix and terrain. */
    public void setBiome(OceanBiome value) {
        // Ignoring null and the current biome keeps an unchanged selection from discarding the
        // existing fish and kelp.
        if (value == null || value == biome) {
            return;
        }

        biome = value;
        // Emptying fish and kelp makes their lengths differ from the wanted counts, so the next
        // populate refills them from the new biome. Clouds, stars and gulls are left as they are.
        fish = new Fish[0];
        kelp = new Kelp[0];
        // Fresh landmark seed for the new biome.
        landmarkSeed = random.m_188505_();
    }

    /** Surface height for a column; every wave and the ships share it. */
    public float waveY(float x, float t, int layer, int height) {
        float horizon = horizon(height);
        // Each deeper layer sits 5.5% of the water depth lower. At height 480 that is about 15.3
        // pixels, so layer 4 starts about 61 pixels below the horizon.
        float spread = (height - horizon) * 0.055f;
        float wavelength = 1.0f + layer * 0.55f;
        // The base amplitude grows from 3.5 at layer 0 to 17.1 at layer 4, and the weather swell
        // scales it further by (1 + 1.4 * swell).
        float amplitude = (3.5f + layer * 3.4f) * (1.0f + MenuWeather.swell(t) * 1.4f);
        // Three terms are summed with weights 1, 0.7 and 0.5. The x factors shrink from 0.055 /
        // wavelength to 0.021 to 0.008, and the middle term subtracts time, so the components
        // drift against each other. Layer offsets in each argument keep the layers from moving in
        // step.
        float y = horizon + layer * spread
                + Mth.m_14031_(x * 0.055f / wavelength + t * (0.9f + layer * 0.35f)) * amplitude
                + Mth.m_14031_(x * 0.021f - t * 0.6f + layer) * amplitude * 0.7f
                + Mth.m_14031_(x * 0.008f + t * 0.4f + layer * 2.0f) * amplitude * 0.5f;
        // The snapped result is what lets drawWaves merge neighbouring samples with equal y into
        // single runs.
        return RenderUtil.snap(y);
    }

    public void render(GuiGraphics graphics, int width, int height) {
        RenderUtil.updatePixelScale(height);

        float t = time();
        // lastTime is updated every frame, so update only ever sees the gap between consecutive
        // renders, passed through m_14036_ with 0 and 0.1.
        float dt = Mth.m_14036_(t - lastTime, 0.0f, 0.1f);
        lastTime = t;
        // populate runs before update so the arrays already match the current configuration and
        // biome before anything moves.
        populate();
        update(dt);

        // The palette is built in order: clock-based sky colors, then the biome, then the weather
        // adjustments.
        Sky.Palette palette = weathered(Sky.palette(t).withBiome(biome), t);
        float horizon = horizon(height);
        Matrix4f m = graphics.m_280168_().m_85850_().m_252922_();

        graphics.m_280262_();

        // --- Background ---------------------------------------------------
        RenderUtil.begin();
        // These three share one RenderUtil batch: the sky including the sun, clouds, landmark and
        // gulls, then water, then the sea floor.
        drawSky(m, width, height, horizon, palette, t);
        drawWater(m, width, height, horizon, palette, t);
        drawFloor(m, width, height, palette, t);
        RenderUtil.end();

        // Fish are drawn through graphics between batches, so they cover the floor and water and
        // are covered by the bubbles and waves that follow.
        drawFish(graphics, width, height, palette, t);

        // --- Middle: foreground waves -------------------------------------
        RenderUtil.begin();
        drawBubbles(m, width, height, palette, t);
        // Layers 0 to 2 are drawn here and layers 3 up to WAVE_LAYERS after the ships, so ships
        // appear between far and near water.
        drawWaves(m, width, height, palette, t, 0, 3);
        RenderUtil.end();

        // Ships sit between the far and near wave layers.
        RenderUtil.begin();
        drawShips(graphics, width, height, palette, t);
        RenderUtil.end();

        // --- Foreground: near waves, foam, fishing, vignette ----------------
        RenderUtil.begin();
        drawWaves(m, width, height, palette, t, 3, WAVE_LAYERS);
        drawFoam(m, width, height, palette, t);
        drawFishing(m, width, height, palette, t);
        // Rain, vignette and lightning come last, so the flash brightens everything beneath it.
        drawRain(m, width, height, t);
        drawVignette(m, width, height, palette);
        drawLightning(m, width, height, t);
        RenderUtil.end();
    }

    /**
     * Applies {@link MenuWeather}: darkens the palette with the storm and
     * blends it toward a mist color in fog.
     */
    private Sky.Palette weathered(Sky.Palette p, float t) {
        float darkness = MenuWeather.darkness(t);
        float fog = MenuWeather.fog(t);
        // With both weather values near zero the base palette is returned unchanged, and no new
        // Palette is built.
        if (darkness <= 0.01f && fog <= 0.01f) {
            return p;
        }

        // Storm darkening is weighted per color: 0.6 for sky, cloud and surface, 0.75 for the sun
        // and 0.35 for deep water. Fog pulls most strongly on the lower sky, at 0.6. At darkness 1
        // the light value drops to 0.4.
        float dim = darkness * 0.6f;
        // The mist color sits 55% of the way from the current lower sky toward a fixed pale color,
        // so fog follows the time of day.
        int mist = RenderUtil.lerpColor(p.skyBottom, 0xFFB9C7D2, 0.55f);

        return new Sky.Palette(
                RenderUtil.tint(RenderUtil.darker(p.skyTop, dim), mist, fog * 0.45f),
                RenderUtil.tint(RenderUtil.darker(p.skyBottom, dim), mist, fog * 0.6f),
                RenderUtil.darker(p.sun, darkness * 0.75f),
                RenderUtil.tint(RenderUtil.darker(p.cloud, dim), mist, fog * 0.5f),
                RenderUtil.darker(p.waterSurface, dim),
                RenderUtil.darker(p.waterDeep, darkness * 0.35f),
                RenderUtil.tint(p.foam, mist, fog * 0.3f),
                p.light * (1.0f - dim),
                p.night);
    }

    /** Rain, aslant with the wind and denser as the MenuWeather rain rises. */
    private void drawRain(Matrix4f m, int width, int height, float t) {
        float rain = MenuWeather.rain(t);
        // Below a rain value of 0.02 nothing is drawn; at 0.5 the loop draws 130 drops.
        if (rain <= 0.02f) {
            return;
        }

        float wind = MenuWeather.wind(t);
        int drops = Math.round(rain * 260);
        float slant = wind * 14.0f;
        int color = RenderUtil.setAlpha(0xFFCFEBFF, (int) (40 + rain * 90));

        for (int i = 0; i < drops; i++) {
            // Drop index picks one of 11 fall speeds from 300 to 750 pixels per unit of clock time
            // and one of 4 lengths.
            float speed = 300.0f + (i % 11) * 45.0f;
            float x = Mth.m_14091_(i * 0.6180339f * width + t * wind * 90.0f, width);
            float y = Mth.m_14091_(i * 71.0f + t * speed, height + 60) - 30.0f;
            // At rain 1 the four lengths are 6, 12, 18 and 24 pixels.
            float length = 6.0f + (i % 4) * 4.0f * (0.5f + rain);
            // The horizontal offset is scaled by length / 20, so long and short drops lean at the
            // same angle for a given wind.
            RenderUtil.line(m, x, y, x + slant * (length / 20.0f), y + length, 1.0f, color);
        }
    }

    /** A full-screen flash while MenuWeather reports lightning. */
    private void drawLightning(Matrix4f m, int width, int height, float t) {
        float flash = MenuWeather.flash(t);
        if (flash <= 0.01f) {
            return;
        }

        // Flash strength maps straight to alpha, so a flash of 1 gives an overlay alpha of 150.
        RenderUtil.rect(m, 0, 0, width, height,
                RenderUtil.setAlpha(0xFFE8F4FF, (int) (flash * 150)));
    }

    // --- Background ---------------------------------------------------------

    private void drawSky(Matrix4f m, int width, int height, float horizon, Sky.Palette p, float t) {
        // The gradient extends one pixel past the horizon so no seam shows above the water's foam
        // line.
        RenderUtil.gradient(m, 0, 0, width, horizon + 1, p.skyTop, p.skyBottom);

        // Stars are skipped until night exceeds 0.02. Their alpha is 255 * night * twinkle, and
        // their y is a fraction of the horizon, at most 0.9, so they stay in the sky.
        if (p.night > 0.02f) {
            for (Star star : stars) {
                float twinkle = 0.55f + 0.45f * Mth.m_14031_(t * star.speed + star.phase);
                RenderUtil.rect(m, star.x * width, star.y * horizon,
                        star.size, star.size,
                        RenderUtil.setAlpha(0xFFFFFFFF, (int) (255 * p.night * twinkle)));
            }
        }

        float phase = Sky.phase(t);
        // The first half of the phase is day with the sun, the second half is night with the moon.
        // travel maps each half onto 0 to 1 so both bodies share one arc.
        boolean day = phase < 0.5f;
        float travel = day ? phase / 0.5f : (phase - 0.5f) / 0.5f;
        // The body moves from 10% to 90% of the width; drawWater repeats this x for the glitter
        // column.
        float bodyX = RenderUtil.snap(width * (0.10f + travel * 0.80f));
        float bodyY = RenderUtil.snap(horizon - Mth.m_14031_(travel * 3.1415927f) * horizon * 0.72f - 6.0f);
        // The disc is at least 14 pixels; at height 480 it is 36.
        float discSize = RenderUtil.snap(Math.max(14.0f, height * 0.075f));

        // The largest glow is drawn first: at i = 5 it is 2.75 discs wide with alpha 10, and at i
        // = 1 it is 1.35 discs with alpha 18. Overlapping squares stack toward the center.
        for (int i = 5; i >= 1; i--) {
            float glow = discSize + i * discSize * 0.35f;
            RenderUtil.rect(m, bodyX - glow / 2, bodyY - glow / 2, glow, glow,
                    RenderUtil.setAlpha(p.sun, 20 - i * 2));
        }
        RenderUtil.rect(m, bodyX - discSize / 2, bodyY - discSize / 2, discSize, discSize,
                RenderUtil.setAlpha(p.sun, 255));
        if (!day) {
            // At night a square in sky color, shifted right over the disc, covers part of it to
            // leave a crescent.
            RenderUtil.rect(m, bodyX - discSize / 2 + discSize * 0.3f, bodyY - discSize / 2 - 1,
                    discSize * 0.8f, discSize * 0.6f, RenderUtil.lerpColor(p.skyTop, p.skyBottom, 0.4f));
        }

        for (Cloud cloud : clouds) {
            float travelEdge = 1.4f;
            // Cloud position is cloud.x advanced by its speed, passed through m_14091_ with a span
            // of 1.4, then scaled by width and shifted left by 0.2 width.
            float cx = RenderUtil.snap(Mth.m_14091_(cloud.x + t * cloud.speed, travelEdge) * width - width * 0.2f);
            float cy = RenderUtil.snap(cloud.y * horizon * 0.62f);
            float u = RenderUtil.snap(Math.max(3.0f, cloud.scale * width * 0.012f));
            int body = RenderUtil.setAlpha(p.cloud, (int) (200 * cloud.opacity));
            int shade = RenderUtil.setAlpha(RenderUtil.darker(p.cloud, 0.22f), (int) (200 * cloud.opacity));
            // Puffs step right by 2u, alternate between raised and level, and vary in width from
            // 2u to 4u. Each has a darker row one u tall beneath it.
            for (int i = 0; i < cloud.puffs; i++) {
                float puff = u * (2 + i % 3);
                float px = cx + i * u * 2.0f;
                float py = cy + (i % 2 == 0 ? -u : 0.0f);
                RenderUtil.rect(m, px, py, puff, u * 2.0f, body);
                RenderUtil.rect(m, px, py + u * 2.0f, puff, u, shade);
            }
            // A base slab spanning all puffs joins them into one cloud shape.
            RenderUtil.rect(m, cx, cy + u, u * cloud.puffs * 2.0f, u * 2.0f, body);
        }

        drawLandmark(m, width, horizon, p, t);

        // Gulls are white tinted toward the lower sky by 10%, rising to 65% at full night.
        int gull = RenderUtil.tint(0xFFFFFFFF, p.skyBottom, 0.1f + p.night * 0.55f);
        gull = RenderUtil.setAlpha(gull, 230);
        for (Gull seagull : gulls) {
            float gx = RenderUtil.snap(Mth.m_14091_(seagull.x + t * seagull.speed, 1.2f) * width - width * 0.1f);
            float gy = RenderUtil.snap(seagull.y * horizon * 0.5f + Mth.m_14031_(t * 0.9f + seagull.phase) * 6.0f);
            // The wing tips share one vertical offset, and the shared phase keeps the flap in time
            // with the bob.
            float flap = Mth.m_14031_(t * 6.0f + seagull.phase) * seagull.size * 0.6f;
            RenderUtil.line(m, gx, gy, gx - seagull.size, gy - flap, 2.0f, gull);
            RenderUtil.line(m, gx, gy, gx + seagull.size, gy - flap, 2.0f, gull);
        }
    }

    /** The horizon feature: an island, iceberg or ruins. */
    private void drawLandmark(Matrix4f m, int width, float horizon, Sky.Palette p, float t) {
        // Blocks are at least 2 pixels; at width 854 each block is about 4.7.
        float block = Math.max(2.0f, width * 0.0055f);
        float x = RenderUtil.snap(width * 0.82f);
        float baseY = RenderUtil.snap(horizon + 1.0f);
        // Landmarks fade toward the lower sky by 0.12 in daylight, rising to 0.57 at full night.
        float shade = 0.12f + p.night * 0.45f;
        int outline = p.waterSurface;

        switch (biome.landmark) {
            case ISLAND -> {
                // Only the KELP biome gets the mossy island, and it is the only landmark call
                // given the clock t.
                if (biome == OceanBiome.KELP) {
                    IslandArt.mossyIsland(m, x, baseY, block, landmarkSeed,
                            shade(0xFF667F35, p, shade), shade(0xFF7F7F7F, p, shade),
                            shade(0xFF83807E, p, shade), shade(0xFF6B5433, p, shade),
                            shade(0xFF48B518, p, shade), outline, t);
                } else {
                    IslandArt.tropicalIsland(m, x, baseY, block, landmarkSeed,
                            shade(0xFF79C05A, p, shade), shade(0xFF866043, p, shade),
                            shade(0xFFDBD3A0, p, shade), shade(0xFF7F7F7F, p, shade),
                            shade(0xFF6B5433, p, shade), shade(0xFF48B518, p, shade),
                            outline);
                }
            }
            case ICEBERG -> IslandArt.iceberg(m, x, baseY, block, landmarkSeed,
                    shade(0xFF7FA9F9, p, shade), shade(0xFFA5C3F0, p, shade),
                    shade(0xFFF9FFFF, p, shade), outline);
            case ROCKS -> IslandArt.ruins(m, x, baseY, block, landmarkSeed,
                    shade(0xFF7F7F7F, p, shade), shade(0xFF639C97, p, shade),
                    shade(0xFF335C54, p, shade), shade(0xFFD3DBD0, p, shade * 0.2f), outline);
            // Any other landmark value draws nothing.
            default -> {
            }
        }
    }

    /** Tints a landmark color toward the lower sky by the given amount. */
    private int shade(int argb, Sky.Palette p, float amount) {
        return RenderUtil.tint(argb, p.skyBottom, amount);
    }

    private void drawWater(Matrix4f m, int width, int height, float horizon, Sky.Palette p, float t) {
        RenderUtil.gradient(m, 0, horizon, width, height - horizon, p.waterSurface, p.waterDeep);
        // A one-pixel foam line at alpha 140 marks the horizon just above the water gradient.
        RenderUtil.rect(m, 0, horizon - 1, width, 1, RenderUtil.setAlpha(p.foam, 140));

        // Sun glitter: rows of shimmer under the sun's arc.
        float phase = Sky.phase(t);
        boolean day = phase < 0.5f;
        float travel = day ? phase / 0.5f : (phase - 0.5f) / 0.5f;
        float bodyX = width * (0.10f + travel * 0.80f);
        // Glitter alpha ranges from about 24 at light 0 to 70 at full light.
        int glitter = RenderUtil.setAlpha(p.sun, (int) (70 * (0.35f + p.light * 0.65f)));
        for (int i = 0; i < 16; i++) {
            // Sixteen rows are spaced evenly down the water. Rows widen with depth and fade by 1 -
            // i/20, so the last row keeps 25% of the glitter alpha.
            float y = horizon + i * (height - horizon) / 16.0f;
            float halfWidth = 6.0f + i * 2.4f + Mth.m_14031_(t * 2.4f + i) * 4.0f;
            float drift = Mth.m_14031_(t * 1.3f + i * 0.7f) * (2.0f + i * 0.6f);
            RenderUtil.rect(m, bodyX - halfWidth * 0.5f + drift, y, halfWidth, 2,
                    RenderUtil.withAlpha(glitter, 1.0f - i / 20.0f));
        }

        // Crepuscular rays: slow, immaterial columns of light.
        int ray = RenderUtil.setAlpha(p.foam, (int) (30 * p.light));
        for (int i = 0; i < 4; i++) {
            // Four rays sit at 14%, 38%, 62% and 86% of the width, each drifting up to 16 pixels.
            float rayX = width * (0.14f + i * 0.24f) + Mth.m_14031_(t * 0.35f + i) * 16.0f;
            float topHalf = 6.0f + i * 3.0f;
            float foot = 24.0f + i * 6.0f;
            float lean = 38.0f + i * 6.0f;
            float shimmer = 0.5f + 0.5f * Mth.m_14031_(t * 0.7f + i * 1.3f);
            // Each ray is narrow at the horizon, 6 to 15 pixels either side, and wide at the
            // bottom, 24 to 42 pixels. It leans 38 to 56 pixels right, and its bottom corners keep
            // a fifth of the top opacity so it fades downward.
            RenderUtil.smoothQuad(m,
                    rayX + lean - foot, height, RenderUtil.withAlpha(ray, shimmer * 0.2f),
                    rayX + lean + foot, height, RenderUtil.withAlpha(ray, shimmer * 0.2f),
                    rayX + topHalf, horizon, RenderUtil.withAlpha(ray, shimmer),
                    rayX - topHalf, horizon, RenderUtil.withAlpha(ray, shimmer));
        }
    }

    private void drawFloor(Matrix4f m, int width, int height, Sky.Palette p, float t) {
        // The floor unit is at least 6 pixels; at width 854 it is about 13.7 before snapping.
        float unit = RenderUtil.snap(Math.max(6.0f, width * 0.016f));
        // Floor colors are tinted toward deep water by 0.35 in full light and by up to 0.7 in
        // darkness.
        float day = 0.35f + (1.0f - p.light) * 0.35f;
        int sand = RenderUtil.tint(biome == OceanBiome.DEEP ? 0xFF7F7F7F : 0xFFDBD3A0, p.waterDeep, day);
        int gravel = RenderUtil.tint(0xFF83807E, p.waterDeep, day);
        int kelpColor = RenderUtil.tint(0xFF2F8F4E, p.waterDeep, day * 0.8f);
        float floorTop = RenderUtil.snap(height - unit * 1.5f);

        for (float x = 0; x < width; x += unit) {
            int column = (int) (x / unit);
            // (column * 31) % 7 < 2 holds for columns 0, 5, 7, 12, 14 and so on, so roughly two in
            // seven columns sit one unit higher. Every fifth column's top block is gravel.
            boolean bump = (column * 31) % 7 < 2;
            float y = bump ? floorTop - unit : floorTop;
            BlockArt.block(m, x, y, unit, column % 5 == 0 ? gravel : sand, column * 17);
            BlockArt.block(m, x, y + unit, unit, sand, column * 29);
        }

        for (Kelp plant : kelp) {
            float rootX = RenderUtil.snap(plant.x * width);
            float baseX = rootX;
            float baseY = floorTop;
            // A stalk has seven segments, each starting where the previous one ended. Sway is
            // multiplied by f, so the root stays fixed and the tip moves most, and line width
            // narrows from about 0.98 to 0.55 times the plant width.
            for (int s = 1; s <= 7; s++) {
                float f = s / 7.0f;
                float cx = rootX + Mth.m_14031_(t * 0.9f + plant.phase + f * 2.4f) * plant.sway * f;
                float cy = floorTop - plant.height * f;
                RenderUtil.line(m, baseX, baseY, cx, cy, plant.width * (1.05f - f * 0.5f), kelpColor);
                // A leaf sticks out to the right on every second segment.
                if (s % 2 == 0) {
                    RenderUtil.rect(m, cx + plant.width, cy - 1, plant.width * 2.0f, 2, kelpColor);
                }
                baseX = cx;
                baseY = cy;
            }
        }

        int[] coralSet = biome.corals();
        // Coral count is six scaled by biome density. Spacing 0.17 apart from 0.07 puts the sixth
        // coral at 92% of the width.
        int corals = Math.round(6 * biome.coralDensity);
        for (int i = 0; i < corals; i++) {
            float x = RenderUtil.snap(width * (0.07f + i * 0.17f));
            int coral = RenderUtil.tint(coralSet[i % coralSet.length], p.waterDeep, day * 0.7f);
            float small = Math.max(3.0f, unit * 0.5f);
            // Four blocks form a small staircase shape, each with its own multiplier of i as its
            // last argument.
            BlockArt.block(m, x, floorTop - small, small, coral, i * 13);
            BlockArt.block(m, x, floorTop - small * 2, small, coral, i * 19);
            BlockArt.block(m, x - small, floorTop - small * 2, small, coral, i * 23);
            BlockArt.block(m, x + small, floorTop - small * 3, small, coral, i * 29);
        }
    }

    // --- Fish ---------------------------------------------------------------

    private void drawFish(GuiGraphics graphics, int width, int height, Sky.Palette p, float t) {
        float horizon = horizon(height);
        // Fish are confined between 14 pixels below the horizon and 12 pixels above the bottom;
        // fish.y chooses a point within that band.
        float minY = horizon + 14;
        float maxY = height - 12;

        for (Fish fish : fish) {
            float x = fish.x * width;
            float y = minY + fish.y * (maxY - minY) + Mth.m_14031_(t * fish.wobbleSpeed + fish.phase) * fish.wobble;
            // Fish are at least 12 pixels; otherwise their length fraction is scaled by height.
            float size = Math.max(12f, fish.length * height);
            float bend = Mth.m_14089_(t * fish.wobbleSpeed + fish.phase) * 7.0f;
            // Jellies rock gently by up to 4 degrees. Other fish bend up to 7, using the same
            // argument as their vertical wobble so turn and bob stay in time.
            float angle = fish.species.shape == FishSpecies.Shape.JELLY
                    ? Mth.m_14031_(t * 0.6f + fish.phase) * 4.0f
                    : bend;

            // Fish without a sprite are drawn by FishRenderer with depth-based tint (0.15 to 0.7)
            // and opacity (1 down to 0.7). Sprite fish take the same opacity but a separate tone.
            if (fish.sprite == null) {
                FishRenderer.draw(graphics, fish.species, RenderUtil.snap(x), RenderUtil.snap(y), size, angle,
                        fish.vx < 0, t + fish.phase, p.waterDeep, 0.15f + fish.depth * 0.55f, 1.0f - fish.depth * 0.3f);
            } else {
                drawSprite(graphics, fish, RenderUtil.snap(x), RenderUtil.snap(y), size, angle);
            }
        }
    }

    private void drawSprite(GuiGraphics graphics, Fish fish, float x, float y, float size, float angle) {
        // Leftward fish get a negated horizontal factor, mirroring the sprite so it faces its
        // direction of travel.
        float scale = size / SPRITE;
        // Tone falls from 1 to 0.55 with depth, and opacity from 1 to 0.7.
        float tone = 1.0f - fish.depth * 0.45f;
        float opacity = 1.0f - fish.depth * 0.3f;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0f);
        graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(angle));
        graphics.m_280168_().m_85841_(fish.vx < 0 ? -scale : scale, scale, 1.0f);
        graphics.m_280246_(tone, tone, tone, opacity);
        graphics.m_280163_(fish.sprite, -SPRITE / 2, -SPRITE / 2, 0, 0, SPRITE, SPRITE, SPRITE, SPRITE);
        // The color is reset to full white before restoring the pose, so draws after this fish are
        // not tinted.
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
        graphics.m_280168_().m_85849_();
    }

    // --- Bubbles ------------------------------------------------------------

    private void drawBubbles(Matrix4f m, int width, int height, Sky.Palette p, float t) {
        float horizon = horizon(height);
        int color = RenderUtil.setAlpha(p.foam, 120);
        for (Bubble bubble : bubbles) {
            float x = RenderUtil.snap(bubble.x * width + Mth.m_14031_(t * 1.8f + bubble.phase) * 6.0f);
            // Bubbles live between 12 pixels below the horizon and the bottom. bubble.y at 0 is
            // the top of that band, which is why update decreases it to make them rise.
            float y = RenderUtil.snap(horizon + 12 + bubble.y * (height - horizon - 12));
            float radius = Math.max(1.0f, RenderUtil.snap(bubble.radius));
            RenderUtil.rect(m, x - radius, y - radius, radius * 2, radius * 2, color);
            // A quarter-size white square in the top-left corner gives each bubble a highlight.
            RenderUtil.rect(m, x - radius, y - radius, radius, radius, RenderUtil.setAlpha(0xFFFFFFFF, 150));
        }
    }

    // --- Waves --------------------------------------------------------------

    private void drawWaves(Matrix4f m, int width, int height, Sky.Palette p, float t, int from, int to) {
        float horizon = horizon(height);
        for (int layer = from; layer < to; layer++) {
            // depth runs from 0 at layer 0 to 1 at the last layer, so crest alpha goes from 34 up
            // to 80.
            float depth = layer / (float) (WAVE_LAYERS - 1);
            // foreground = brighter/bolder, background = barely there
            int crest = RenderUtil.setAlpha(p.foam, (int) (34 + depth * 46));

            float runStart = 0;
            float runY = waveY(0, t, layer, height);
            // The surface is sampled every 4 pixels, and a rect is drawn only when the snapped y
            // changes. A flat stretch of 40 pixels therefore becomes one rect instead of ten.
            for (float x = WAVE_STEP; x <= width; x += WAVE_STEP) {
                float y = waveY(x, t, layer, height);
                // merge identical neighbours into one long rect (fewer draw calls)
                if (y != runY) {
                    RenderUtil.rect(m, runStart, runY, x - runStart, 1, crest);
                    runStart = x;
                    runY = y;
                }
            }
            // The final run is extended by one extra step so the right edge is covered when the
            // width is not a multiple of 4. With width 10, samples stop at 8 and the last rect
            // spans 14 pixels.
            RenderUtil.rect(m, runStart, runY, width - runStart + WAVE_STEP, 1, crest);
        }
    }

    // --- Foam sparkle -------------------------------------------------------

    private void drawFoam(Matrix4f m, int width, int height, Sky.Palette p, float t) {
        for (int i = 0; i < 22; i++) {
            // Sparks cycle through the wave layers, and deeper layers drift faster, from 5 to 9
            // pixels per unit of clock time.
            float lane = 5.0f + (i % WAVE_LAYERS);
            float x = RenderUtil.snap(Mth.m_14091_(
                    Mth.m_14031_(i * 12.9898f) * 43758.5f + t * lane, width));
            // y is taken from the same waveY call as the crests, so each spark sits on its layer's
            // line.
            float y = waveY(x, t, i % WAVE_LAYERS, height);
            float spark = Mth.m_14031_(t * 3.5f + i);
            // Non-positive values skip the spark. Values above 0.6 draw it 2 pixels wide, and
            // alpha is 220 times the value.
            if (spark <= 0) {
                continue;
            }
            RenderUtil.rect(m, x, y - 1, spark > 0.6f ? 2 : 1, 1,
                    RenderUtil.setAlpha(p.foam, (int) (220 * spark)));
        }
    }

    // --- Ships --------------------------------------------------------------

    private void drawShips(GuiGraphics graphics, int width, int height, Sky.Palette p, float t) {
        // far silhouette sailing by on the far wave
        float farX = RenderUtil.snap(Mth.m_14091_(0.15f + t * 0.006f, 1.3f) * width - width * 0.15f);
        // The far ship rides layer 0, sized at 9% of the height and drawn with the 0.55 factor.
        float farY = waveY(farX, t, 0, height) - 2.0f;
        Ship.render(graphics, farX, farY, RenderUtil.snap(height * 0.09f),
                Mth.m_14031_(t * 1.1f) * 2.0f, t, p, 0.55f);

        // main ship riding the middle wave, tilted by its slope
        float x = RenderUtil.snap(width * (0.5f + 0.26f * Mth.m_14031_(t * 0.07f)));
        float layer = 2;
        float y = waveY(x, t, (int) layer, height) + 2.0f;
        // Tilt is the height difference 12 pixels either side of the hull, times 0.6. If the right
        // side is 6 pixels lower, the slope adds 3.6.
        float slope = (waveY(x + 12, t, (int) layer, height) - waveY(x - 12, t, (int) layer, height)) * 0.6f;

        Ship.render(graphics, x, y, RenderUtil.snap(height * 0.26f),
                slope + Mth.m_14031_(t * 0.9f) * 2.0f, t, p, 1.0f);
    }

    // --- Fishing line, rod tip to floater -----------------------------------

    private void drawFishing(Matrix4f m, int width, int height, Sky.Palette p, float t) {
        // The rod tip sits 46 pixels from the right edge at 58% of the height.
        float tipX = RenderUtil.snap(width - 46);
        float tipY = RenderUtil.snap(height * 0.58f);
        int rodColor = RenderUtil.tint(0xFF7A5230, p.waterDeep, (1.0f - p.light) * 0.5f);
        int lineColor = RenderUtil.setAlpha(0xFFE8F4FF, 150);

        // rod from the bottom corner
        RenderUtil.line(m, width + 6, height + 6, tipX, tipY, 4.0f, rodColor);
        // A thinner, brighter line over the thick one reads as a highlight along the rod.
        RenderUtil.line(m, width - 14, height - 12, tipX, tipY, 2.0f, RenderUtil.brighter(rodColor, 0.25f));

        // A nine-second loop that ends in a bite.
        float cue = Mth.m_14091_(t, 9.0f);
        // Only the last 1.4 seconds of each loop count as a bite.
        boolean bite = cue > 7.6f;
        float bobX = RenderUtil.snap(width * 0.8f);
        float bobY = waveY(bobX, t, 2, height);
        if (bite) {
            // During a bite the float is pushed 4 pixels down and jiggles a further 3 either way.
            bobY += 4.0f + Mth.m_14031_(cue * 26.0f) * 3.0f;
        }
        // The line ends 4 pixels above the float so it meets its top.
        RenderUtil.line(m, tipX, tipY, bobX, bobY - 4, 1.0f, lineColor);

        OceanFloat.draw(m, bobX, bobY, bite, p);

        if (bite) {
            int rings = 6;
            for (int i = 0; i < rings; i++) {
                float angle = i * 1.05f;
                // Droplet spread grows by 40 pixels per second of bite, from 0 to 56 by the loop's
                // end. Vertical spread is squashed to 0.4 of that, and six angles 1.05 apart go
                // round the float.
                float spread = (cue - 7.6f) * 40.0f;
                RenderUtil.rect(m, bobX + Mth.m_14089_(angle) * spread, bobY - 2 + Mth.m_14031_(angle) * spread * 0.4f,
                        2, 2, RenderUtil.setAlpha(p.foam, 200));
            }
        }
    }

    // --- Cinematic vignette -------------------------------------------------

    private void drawVignette(Matrix4f m, int width, int height, Sky.Palette p) {
        int edge = RenderUtil.setAlpha(RenderUtil.darker(p.waterDeep, 0.4f), 90);
        int clear = RenderUtil.setAlpha(edge, 0);
        // One band width, 18% of the screen width, is used for the left, right and bottom edges;
        // the top edge has no band.
        float band = width * 0.18f;

        // Each quad runs from alpha 90 at the edge down to 0 at the inner side.
        RenderUtil.smoothQuad(m, 0, height, edge, band, height, clear, band, 0, clear, 0, 0, edge);
        RenderUtil.smoothQuad(m, width - band, height, clear, width, height, edge, width, 0, edge, width - band, 0, clear);
        RenderUtil.smoothQuad(m, 0, height, edge, width, height, edge, width, height - band, clear, 0, height - band, clear);
    }

    // --- Simulation ---------------------------------------------------------

    private void update(float dt) {
        for (Fish fish : fish) {
            fish.x += fish.vx * dt;
            // Fish wrap between -0.15 and 1.15, so they leave the screen fully before reappearing
            // on the other side, keeping their y.
            if (fish.vx > 0 && fish.x > 1.15f) {
                fish.x = -0.15f;
            } else if (fish.vx < 0 && fish.x < -0.15f) {
                fish.x = 1.15f;
            }
            // Jellies also rise by 0.02 of the band per second and wrap back to the bottom at 0.
            if (fish.species.shape == FishSpecies.Shape.JELLY) {
                fish.y -= dt * 0.02f;
                if (fish.y <= 0) {
                    fish.y = 1.0f;
                }
            }
        }
        for (Bubble bubble : bubbles) {
            // Bubbles rise by their own speed and re-enter at the bottom with a fresh random x, so
            // the columns do not repeat.
            bubble.y -= bubble.speed * dt;
            if (bubble.y < 0) {
                bubble.y = 1.0f;
                bubble.x = random.m_188501_();
            }
        }
    }

    private void populate() {
        int wanted = VelvaRixConfig.fishCount();
        // Any change in the configured fish count rebuilds every fish, so all positions are reset,
        // not just the added or removed ones.
        if (fish.length != wanted) {
            fish = new Fish[wanted];
            for (int i = 0; i < wanted; i++) {
                fish[i] = new Fish(random, biome);
            }
            // far fish first, so near fish paint over them
            Arrays.sort(fish, Comparator.comparingDouble(f -> -f.depth));
        }

        int wantedBubbles = VelvaRixConfig.bubbleCount();
        if (bubbles.length != wantedBubbles) {
            bubbles = new Bubble[wantedBubbles];
            for (int i = 0; i < wantedBubbles; i++) {
                bubbles[i] = new Bubble(random);
            }
        }

        // Clouds, stars and gulls are created together on first use and never rebuilt, since the
        // cloud array stays non-empty afterwards.
        if (clouds.length == 0) {
            clouds = new Cloud[6];
            for (int i = 0; i < clouds.length; i++) {
                // i / 6 spreads the six clouds evenly across the span before their random jitter
                // is added.
                clouds[i] = new Cloud(random, i / (float) clouds.length);
            }
            stars = new Star[80];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = new Star(random);
            }
            gulls = new Gull[4];
            for (int i = 0; i < gulls.length; i++) {
                gulls[i] = new Gull(random, i / 4.0f);
            }
        }

        // Kelp count is twelve scaled by biome density. setBiome's empty array forces a rebuild
        // unless this also comes out as zero.
        int wantedKelp = Math.round(12 * biome.kelpDensity);
        if (kelp.length != wantedKelp) {
            kelp = new Kelp[wantedKelp];
            for (int i = 0; i < wantedKelp; i++) {
                // The Math.max guard keeps the divisor at least 1.
                kelp[i] = new Kelp(random, i / (float) Math.max(1, wantedKelp));
            }
        }
    }

    private static final class Fish {
        final FishSpecies species;
        final ResourceLocation sprite;
        final float depth;
        final float length;
        final float vx;
        final float phase;
        final float wobble;
        final float wobbleSpeed;
        float x;
        float y;

        Fish(RandomSource random, OceanBiome biome) {
            this.species = biome.randomFish(random);
            this.sprite = MenuFish.random(random);
            this.depth = random.m_188501_();
            this.x = random.m_188501_();
            this.y = random.m_188501_();
            this.phase = random.m_188501_() * 20.0f;
            // Near fish are longer: at depth 0 the length is 0.085 times the species size, at
            // depth 1 it is 0.05.
            this.length = (0.05f + 0.035f * (1.0f - depth)) * species.size;
            // Speed is in fractions of the width per second, scaled by species and slowed by up to
            // 55% for far fish. At 0.05, a fish takes 26 seconds to cross the 1.3-wide wrap span.
            float speed = (0.035f + random.m_188501_() * 0.05f) * species.speed * (1.0f - depth * 0.55f);
            // A coin flip picks the direction; the sign of vx also mirrors the fish when drawn.
            this.vx = random.m_188499_() ? speed : -speed;
            this.wobble = 3.0f + random.m_188501_() * 9.0f;
            this.wobbleSpeed = 0.7f + random.m_188501_() * 1.1f;
        }
    }

    private static final class Bubble {
        float x;
        float y;
        final float speed;
        final float radius;
        final float phase;

        Bubble(RandomSource random) {
            this.x = random.m_188501_();
            this.y = random.m_188501_();
            // Rise speed ranges from 0.03 to 0.12 of the band per second, so the slowest bubble
            // takes about 33 seconds to cross.
            this.speed = 0.03f + random.m_188501_() * 0.09f;
            this.radius = 1.0f + random.m_188503_(3);
            this.phase = random.m_188501_() * 20.0f;
        }
    }

    private static final class Cloud {
        final float x;
        final float y;
        final float scale;
        final float speed;
        final float opacity;
        final int puffs;

        Cloud(RandomSource random, float spread) {
            // spread sets each cloud's evenly spaced base position, and up to 0.12 of jitter is
            // added on top.
            this.x = spread + random.m_188501_() * 0.12f; // staggered, not clumped
            this.y = 0.10f + random.m_188501_() * 0.70f;
            this.scale = 0.7f + random.m_188501_() * 0.9f;
            this.speed = 0.004f + random.m_188501_() * 0.008f;
            this.opacity = 0.6f + random.m_188501_() * 0.4f;
            this.puffs = 3 + random.m_188503_(3);
        }
    }

    private static final class Star {
        final float x;
        final float y;
        final float size;
        final float phase;
        final float speed;

        Star(RandomSource random) {
            this.x = random.m_188501_();
            // Capped at 0.9 so no star is placed on the horizon line itself.
            this.y = random.m_188501_() * 0.9f;
            this.size = 1 + random.m_188503_(2);
            this.phase = random.m_188501_() * 20.0f;
            this.speed = 0.8f + random.m_188501_() * 2.2f;
        }
    }

    private static final class Gull {
        final float x;
        final float y;
        final float speed;
        final float phase;
        final float size;

        Gull(RandomSource random, float spread) {
            // Gulls start a quarter apart with up to 0.2 of jitter; y is a fraction of half the
            // horizon height.
            this.x = spread + random.m_188501_() * 0.2f;
            this.y = 0.15f + random.m_188501_() * 0.5f;
            this.speed = 0.012f + random.m_188501_() * 0.02f;
            this.phase = random.m_188501_() * 20.0f;
            this.size = 4.0f + random.m_188501_() * 3.0f;
        }
    }

    private static final class Kelp {
        final float x;
        final float height;
        final float width;
        final float sway;
        final float phase;

        Kelp(RandomSource random, float spread) {
            // Kelp roots are spaced by i / n across the width with up to 0.06 of jitter. Heights
            // range from 26 to 80 pixels and sway from 5 to 15.
            this.x = spread + random.m_188501_() * 0.06f;
            this.height = 26.0f + random.m_188501_() * 54.0f;
            this.width = 2.0f + random.m_188503_(3);
            this.sway = 5.0f + random.m_188501_() * 10.0f;
            this.phase = random.m_188501_() * 20.0f;
        }
    }
}
