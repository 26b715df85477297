package com.velvarix.client.ocean;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Procedural painters for the island scenery on the menu water.
 *
 * <p>Each painter builds its terrain column by column out of flat fills and strokes,
 * snapped to {@link RenderUtil#PIXEL}, rising out of the given water line, and then
 * plants its props on the crest. All variation comes from the scene seed, so an
 * island holds still from frame to frame.
 */
public final class IslandArt {

    private IslandArt() {
    }

    /**
     * Integer avalanche mix: shifts and odd multipliers spread every input bit across the result,
     * so neighbouring columns get unrelated values.
     */
    private static int hash(int v) {
        v ^= v >>> 16;
        v *= 0x7feb352d;
        v ^= v >>> 15;
        v *= 0x846ca68b;
        v ^= v >>> 16;
        return v;
    }

    /** Deterministic roughness in [-1, 1) for a given scene and column. */
    private static float noise(long seed, int column) {
        // Multiplying the column by 733 keeps neighbouring columns far apart before hashing; the
        // seed is truncated to its low 32 bits.
        int h = hash((int) seed + column * 733);
        // Math.abs of Integer.MIN_VALUE stays negative, but its remainder still lies in (-2000,
        // 0], so the result can fall below -1; otherwise the remainder 0..1999 maps to -1..0.999.
        return Math.abs(h) % 2000 / 1000.0F - 1.0F;
    }

    /**
     * Height of a mound above the water line at horizontal offset {@code dx} from its
     * crest, or 0 once it has sunk back into the sea. A raised bell with seeded bumps,
     * so no two mounds share a skyline.
     */
    private static float profile(float dx, float halfWidth, float height, long seed) {
        // t is 1 at the crest and falls linearly to 0 at dx = ±halfWidth, clamped so the bell
        // never goes negative outside the mound.
        float t = Mth.m_14036_(1.0F - Math.abs(dx) / halfWidth, 0.0F, 1.0F);
        // Raising t to 0.75 fattens the bell, so the flanks stay high longer than a straight ramp
        // would.
        float bell = (float) Math.pow(t, 0.75) * height;
        // Two sine waves at different frequencies, phased by the seed, make the bumps; they are at
        // most 9% and 4.5% of the height.
        float bumps = Mth.m_14031_(dx * 0.09F + seed % 17L) * height * 0.09F
                + Mth.m_14031_(dx * 0.31F + seed % 7L) * height * 0.045F;
        // Scaling the bumps by t fades them to nothing at the edges, so the mound still meets the
        // water at zero; the max keeps a negative bump from digging below the line.
        return Math.max(0.0F, bell + bumps * t);
    }

    /** Scatters a couple of deterministic flecks down a column, for grain and pebbles. */
    private static void speckle(Matrix4f pose, float x, float top, float bottom,
                                long seed, int column, int color) {
        for (int i = 0; i < 2; i++) {
            int h = hash((int) seed + column * 31 + i * 977);
            // Math.max(1, ...) keeps the modulus nonzero on columns shorter than a pixel; Math.abs
            // of the remainder keeps the fleck at or below top.
            float y = top + Math.abs(h % Math.max(1, (int) (bottom - top)));
            // Flecks landing in the last pixel above bottom are dropped so they never overwrite
            // the wet line.
            if (y < bottom - 1.0F) {
                RenderUtil.rect(pose, x, y, 1.0F, 1.0F, color);
            }
        }
    }

    /**
     * A sand cay: sandy low ends, a grass-capped dirt and stone body, a leaning palm
     * near the crest and two boulders breaking the waterline. The caller passes the
     * palette.
     */
    public static void tropicalIsland(Matrix4f pose, float centerX, float waterY, float scale,
                                      long seed, int grass, int dirt, int sand, int stone,
                                      int wood, int leaves, int water) {
        float halfWidth = scale * 15.0F;
        float height = scale * 9.0F;
        // A PIXEL below 1 would make the column loop step by less than a screen pixel, so the step
        // is held at 1 or more.
        float pixel = Math.max(1.0F, RenderUtil.PIXEL);

        int shallow = RenderUtil.tint(sand, water, 0.55F);
        int grassShadow = RenderUtil.darker(grass, 0.25F);
        int sandHighlight = RenderUtil.brighter(sand, 0.18F);

        // Each pass paints one pixel-wide column; with halfWidth 15 × scale 2 = 30 and pixel 2,
        // that is 31 columns.
        for (float dx = -halfWidth; dx <= halfWidth; dx += pixel) {
            float x = RenderUtil.snap(centerX + dx);
            float mound = profile(dx, halfWidth, height, seed);
            // Columns under 0.6 tall would be sub-pixel slivers at the mound's ends, so they are
            // skipped entirely.
            if (mound < 0.6F) {
                continue;
            }
            float surfaceY = RenderUtil.snap(waterY - mound);
            // Column index counted from the crest, negative to the left; it feeds the noise,
            // speckle and tuft choices so they repeat each frame.
            int column = (int) (dx / pixel);
            // Columns lower than 2.6 scale above the water are treated as beach, so the grass body
            // sits only on the taller middle.
            boolean sandy = mound < scale * 2.6F;

            // The shallows under the column, deeper where the mound is taller.
            RenderUtil.rect(pose, x, waterY, pixel,
                    scale * 2.2F + mound * 0.25F, shallow);

            // Paint order matters: each fill overwrites the one before, so later strokes must stay
            // after the broader fills they sit on.
            if (sandy) {
                // The low ends are bare sand with a bright top line.
                RenderUtil.rect(pose, x, surfaceY, pixel, waterY - surfaceY, sand);
                RenderUtil.rect(pose, x, surfaceY, pixel, 1.0F, sandHighlight);
            } else {
                // The body: a dirt flank with a stone base, and a grass cap whose depth
                // roughens column by column.
                float grassDepth = scale * 1.6F + noise(seed, column) * scale * 0.4F;
                float stoneTop = waterY - mound * 0.35F;
                RenderUtil.rect(pose, x, surfaceY, pixel, waterY - surfaceY, dirt);
                // Stone covers the lowest 35% of the mound over the dirt, before the grass so a
                // short column's cap still shows.
                RenderUtil.rect(pose, x, stoneTop, pixel, waterY - stoneTop, stone);
                RenderUtil.rect(pose, x, surfaceY, pixel, grassDepth, grass);
                RenderUtil.rect(pose, x, surfaceY, pixel, 1.0F, RenderUtil.brighter(grass, 0.25F));
                RenderUtil.rect(pose, x, surfaceY + grassDepth, pixel, 1.0F, grassShadow);
                // Knots of dirt showing through, and grass tufts every fourth column.
                speckle(pose, x, surfaceY + grassDepth, waterY, seed, column,
                        RenderUtil.darker(dirt, 0.2F));
                // The mask picks every fourth column; with negative columns the two's-complement
                // bits still give a steady pattern.
                if ((column & 3) == 0) {
                    RenderUtil.rect(pose, x, surfaceY - 1.0F, 1.0F, 1.0F, grass);
                }
            }

            // The wet line where the island meets the water.
            RenderUtil.rect(pose, x, waterY - 1.0F, pixel, 2.0F,
                    RenderUtil.tint(sand, water, 0.35F));
        }

        // Props sit on the unbumped crest height at dx 0, the same value the column loop computed
        // for its middle column.
        float crest = waterY - profile(0.0F, halfWidth, height, seed);

        // The palm, planted just left of the crest.
        palm(pose, centerX - scale * 2.0F, crest, scale, seed, wood, leaves);

        // Boulders breaking the waterline.
        boulder(pose, centerX + halfWidth * 0.55F, waterY, scale * 1.6F, stone);
        boulder(pose, centerX - halfWidth * 0.7F, waterY, scale * 1.1F, stone);
    }

    private static void palm(Matrix4f pose, float x, float groundY, float scale, long seed,
                             int wood, int leaves) {
        float height = scale * 7.0F;
        float lean = scale * 2.2F;

        // The trunk rises in segments and curves out to the right as it climbs.
        float px = x;
        float py = groundY;
        // Segment count for the trunk curve; more segments give a smoother bend at more draw
        // calls.
        int soil = 7;
        for (int i = 1; i <= soil; i++) {
            float t = i / (float) soil;
            // The horizontal offset grows with t squared, so the trunk stands nearly upright at
            // the foot and bends out near the top.
            float nx = x + lean * t * t;
            float ny = groundY - height * t;
            // Width tapers from 1.5 to 0.9 scale up the trunk but never drops below 2.
            RenderUtil.line(pose, px, py, nx, ny, Math.max(2.0F, scale * (1.5F - t * 0.6F)), wood);
            px = nx;
            py = ny;
        }
        // A lighter grain line up the length of the trunk.
        RenderUtil.line(pose, x, groundY - 1.0F, px, py, Math.max(1.0F, scale * 0.4F),
                RenderUtil.brighter(wood, 0.2F));

        // The frond crown: long blades radiating from the top of the trunk.
        int darkLeaves = RenderUtil.darker(leaves, 0.22F);
        int blades = 5;
        for (int i = 0; i < blades; i++) {
            // Five blades from -2.9 to -0.02 radians cover the upper half-turn, sweeping from left
            // to right over the crown.
            float angle = -2.9F + i * 0.72F;     // sweep up and around the crown
            float reach = scale * (4.2F + (i % 2) * 0.9F);
            float ex = px + Mth.m_14089_(angle) * reach;
            // Vertical reach is squashed to 55% and shifted down so the tips hang below the crown.
            float ey = py + Mth.m_14031_(angle) * reach * 0.55F + scale * 1.2F; // droop
            // Each blade breaks once, so a frond curves rather than running straight.
            float mx = px + Mth.m_14089_(angle) * reach * 0.55F;
            // The midpoint rises slightly above the crown while the tip droops, giving each frond
            // an arch.
            float my = py + Mth.m_14031_(angle) * reach * 0.4F - scale * 0.5F;
            RenderUtil.line(pose, px, py, mx, my, Math.max(2.0F, scale * 1.1F),
                    i % 2 == 0 ? leaves : darkLeaves);
            RenderUtil.line(pose, mx, my, ex, ey, Math.max(1.0F, scale * 0.7F),
                    i % 2 == 0 ? leaves : darkLeaves);
        }
        // The heart of the crown, with coconuts hanging under it.
        RenderUtil.ellipse(pose, px, py, scale * 1.3F, scale * 0.9F, leaves);
        RenderUtil.ellipse(pose, px - scale * 0.8F, py + scale * 0.9F, scale * 0.5F, scale * 0.5F,
                0xFF5A3B1E);
        RenderUtil.ellipse(pose, px + scale * 0.6F, py + scale * 1.1F, scale * 0.45F, scale * 0.45F,
                0xFF4A2F16);
    }

    private static void boulder(Matrix4f pose, float x, float waterY, float size, int stone) {
        // Half sunk, half above the line, with a highlight on its upper left.
        RenderUtil.ellipse(pose, x, waterY - size * 0.35F, size, size * 0.7F, stone);
        RenderUtil.ellipse(pose, x - size * 0.25F, waterY - size * 0.55F, size * 0.45F, size * 0.3F,
                RenderUtil.brighter(stone, 0.22F));
    }

    /**
     * An iceberg: a tall shard with a lower wing to its right, a sunken tail under the
     * waterline, lit from the left, snow along the top and icicles hanging below the
     * water line.
     */
    public static void iceberg(Matrix4f pose, float centerX, float waterY, float scale,
                               long seed, int ice, int iceDark, int snow, int water) {
        float halfWidth = scale * 12.0F;
        float height = scale * 12.0F;
        float pixel = Math.max(1.0F, RenderUtil.PIXEL);

        int deep = RenderUtil.tint(iceDark, water, 0.6F);

        for (float dx = -halfWidth; dx <= halfWidth; dx += pixel) {
            float x = RenderUtil.snap(centerX + dx);
            // Two bells off the same water line: the tall shard and a lower wing to the
            // right of it.
            float mound = Math.max(profile(dx, halfWidth, height, seed),
                    profile(dx - halfWidth * 0.45F, halfWidth * 0.55F, height * 0.72F, seed + 5L));
            if (mound < 0.6F) {
                continue;
            }
            float surfaceY = RenderUtil.snap(waterY - mound);
            int column = (int) (dx / pixel);

            // The drowned tail: dark ice under the water.
            RenderUtil.rect(pose, x, waterY, pixel, scale * 3.5F + mound * 0.4F, deep);

            // The body: brighter on the left where the light falls, shadowed on the
            // lower part of the right side.
            RenderUtil.rect(pose, x, surfaceY, pixel, waterY - surfaceY, ice);
            // Columns left of centre get the lit upper 55%; columns on the right get the shadow
            // over the lower 70%.
            if (dx < 0.0F) {
                RenderUtil.rect(pose, x, surfaceY, pixel, mound * 0.55F,
                        RenderUtil.brighter(ice, 0.16F));
            } else {
                RenderUtil.rect(pose, x, surfaceY + mound * 0.3F, pixel, mound * 0.7F,
                        RenderUtil.tint(iceDark, water, 0.25F));
            }

            // A snow cap of even depth with a bright top line.
            float cap = Math.max(1.0F, scale * 0.9F);
            RenderUtil.rect(pose, x, surfaceY, pixel, cap, snow);
            RenderUtil.rect(pose, x, surfaceY, pixel, 1.0F, RenderUtil.brighter(snow, 0.10F));

            // Bright glints in the ice below the snow.
            speckle(pose, x, surfaceY + scale, waterY, seed, column,
                    RenderUtil.brighter(ice, 0.25F));

            // A pale line where ice meets water.
            RenderUtil.rect(pose, x, waterY - 1.0F, pixel, 2.0F,
                    RenderUtil.tint(snow, water, 0.4F));
        }

        // A row of icicle-like spikes hanging below the water line.
        int icicles = 5;
        for (int i = 0; i < icicles; i++) {
            // Spikes are spaced 0.34 halfWidth apart from -0.7 halfWidth, so five of them span
            // -0.7 to +0.66 halfWidth.
            float ix = centerX - halfWidth * 0.7F + i * halfWidth * 0.34F;
            // Uses the spike index, not a column, as the noise input, so lengths run from 1.4 to
            // 3.6 scale per seed.
            float drop = scale * (1.4F + Math.abs(noise(seed, i)) * 2.2F);
            RenderUtil.tri(pose, ix, waterY - 1.0F, ix + scale * 0.9F, waterY - 1.0F,
                    ix + scale * 0.45F, waterY + drop, RenderUtil.tint(ice, water, 0.3F));
        }
    }

    /**
     * Sunken ruins: a low stone mound with mossy patches, three prismarine columns on
     * it, the center one tallest, and a glowing lantern above them.
     */
    public static void ruins(Matrix4f pose, float centerX, float waterY, float scale,
                             long seed, int stone, int prismarine, int prismarineDark,
                             int sea, int water) {
        float halfWidth = scale * 13.0F;
        float height = scale * 5.0F;
        float pixel = Math.max(1.0F, RenderUtil.PIXEL);

        int deep = RenderUtil.tint(stone, water, 0.55F);
        int weed = RenderUtil.tint(0xFF4E7A3A, water, 0.25F);

        for (float dx = -halfWidth; dx <= halfWidth; dx += pixel) {
            float x = RenderUtil.snap(centerX + dx);
            float mound = profile(dx, halfWidth, height, seed);
            if (mound < 0.6F) {
                continue;
            }
            float surfaceY = RenderUtil.snap(waterY - mound);
            int column = (int) (dx / pixel);

            RenderUtil.rect(pose, x, waterY, pixel, scale * 3.0F, deep);

            // The stone floor, lit on its top face.
            RenderUtil.rect(pose, x, surfaceY, pixel, waterY - surfaceY, stone);
            RenderUtil.rect(pose, x, surfaceY, pixel, 1.0F, RenderUtil.brighter(stone, 0.2F));

            // Moss creeping over in patches.
            if ((column & 7) < 3) {
                RenderUtil.rect(pose, x, surfaceY, pixel, Math.max(1.0F, scale * 0.7F), weed);
            }

            // Cracks down through the stonework.
            speckle(pose, x, surfaceY, waterY, seed, column, RenderUtil.darker(stone, 0.25F));

            RenderUtil.rect(pose, x, waterY - 1.0F, pixel, 2.0F,
                    RenderUtil.tint(stone, water, 0.35F));
        }

        // Three columns on the mound, each a prismarine shaft with a lighter left face,
        // a dark cap and foot, and a shadow streak.
        float[] offsets = {-scale * 6.0F, 0.0F, scale * 7.0F};
        float[] colHeights = {scale * 7.0F, scale * 12.0F, scale * 5.0F};
        for (int i = 0; i < offsets.length; i++) {
            float x = RenderUtil.snap(centerX + offsets[i]);
            // Each column stands on the mound height at its own offset, so feet follow the
            // terrain.
            float base = waterY - profile(offsets[i], halfWidth, height, seed);
            float colHeight = colHeights[i];
            float width = scale * 2.4F;

            // Shaft, with a lighter face on the left where the light falls.
            RenderUtil.rect(pose, x - width / 2.0F, base - colHeight, width, colHeight,
                    prismarine);
            RenderUtil.rect(pose, x - width / 2.0F, base - colHeight, width * 0.35F, colHeight,
                    RenderUtil.brighter(prismarine, 0.18F));
            // Cap and foot.
            RenderUtil.rect(pose, x - width * 0.75F, base - colHeight, width * 1.5F,
                    scale * 0.9F, prismarineDark);
            RenderUtil.rect(pose, x - width * 0.75F, base - scale, width * 1.5F,
                    scale, prismarineDark);
            // A streak of shadow on the shaft.
            RenderUtil.rect(pose, x + width * 0.1F, base - colHeight * 0.55F, width * 0.4F,
                    scale * 1.4F, RenderUtil.darker(prismarine, 0.35F));
        }

        // A lantern glowing above the center column, with a faint halo.
        float lx = RenderUtil.snap(centerX);
        // The lantern floats 13.5 scale above the crest, 1.5 above the 12-scale centre column's
        // top.
        float ly = waterY - profile(0.0F, halfWidth, height, seed) - scale * 13.5F;
        RenderUtil.rect(pose, lx - scale, ly, scale * 2.0F, scale * 2.0F, sea);
        RenderUtil.ellipse(pose, lx, ly + scale, scale * 4.0F, scale * 3.0F,
                RenderUtil.setAlpha(sea, 60));
    }

    /**
     * A wooded islet: a moss-capped stone mound with an oak on the crest and seagrass
     * swaying in the water to either side.
     */
    public static void mossyIsland(Matrix4f pose, float centerX, float waterY, float scale,
                                   long seed, int moss, int stone, int gravel, int wood,
                                   int leaves, int water, float now) {
        float halfWidth = scale * 14.0F;
        float height = scale * 7.0F;
        float pixel = Math.max(1.0F, RenderUtil.PIXEL);

        int seaFloor = RenderUtil.tint(gravel, water, 0.55F);

        for (float dx = -halfWidth; dx <= halfWidth; dx += pixel) {
            float x = RenderUtil.snap(centerX + dx);
            float mound = profile(dx, halfWidth, height, seed);
            if (mound < 0.6F) {
                continue;
            }
            float surfaceY = RenderUtil.snap(waterY - mound);
            int column = (int) (dx / pixel);

            RenderUtil.rect(pose, x, waterY, pixel, scale * 2.6F, seaFloor);

            // Stone from the waterline up, with a moss cap whose depth roughens column
            // by column.
            RenderUtil.rect(pose, x, surfaceY, pixel, waterY - surfaceY, stone);
            // The cap is at least 1 pixel deep, even where the noise dips it toward 0.8 scale.
            float cap = Math.max(1.0F, scale * 1.3F + noise(seed, column) * scale * 0.5F);
            RenderUtil.rect(pose, x, surfaceY, pixel, cap, moss);
            RenderUtil.rect(pose, x, surfaceY, pixel, 1.0F, RenderUtil.brighter(moss, 0.22F));

            // Darker flecks in the stone below the moss.
            speckle(pose, x, surfaceY + scale * 2.0F, waterY, seed, column,
                    RenderUtil.darker(stone, 0.22F));

            RenderUtil.rect(pose, x, waterY - 1.0F, pixel, 2.0F,
                    RenderUtil.tint(stone, water, 0.35F));
        }

        // The oak on the crest.
        float crest = waterY - profile(0.0F, halfWidth, height, seed);
        oak(pose, centerX, crest, scale, wood, leaves);

        // Seagrass strands to either side, swaying with time.
        int seaweed = RenderUtil.tint(moss, water, 0.2F);
        // The side loop runs -1 then +1, mirroring the three strands to the left and right.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < 3; i++) {
                float gx = centerX + side * (halfWidth * 0.75F + i * scale * 2.2F);
                float gh = scale * (3.5F + i);
                // A chain of links per strand, each bent by its own phase, so the strand
                // curves rather than leaning rigid.
                float px = gx;
                float py = waterY + scale;
                int links = 4;
                for (int s = 1; s <= links; s++) {
                    float t = s / (float) links;
                    // The phase mixes time, strand index, side and height along the strand, so
                    // links sway out of step and the strand bends.
                    float bend = Mth.m_14031_(now * 1.1F + i + side + t * 2.2F) * scale * 1.2F;
                    // Sway scales with t, so each strand's root stays fixed in the seabed while
                    // the tip moves most.
                    float nx = gx + bend * t;
                    float ny = waterY + scale - gh * t;
                    RenderUtil.line(pose, px, py, nx, ny, Math.max(1.0F, scale * 0.7F), seaweed);
                    px = nx;
                    py = ny;
                }
            }
        }
    }

    private static void oak(Matrix4f pose, float x, float groundY, float scale, int wood,
                            int leaves) {
        float height = scale * 5.5F;
        float cx = x + scale * 0.6F;
        float crownY = groundY - height;

        // A trunk with a branch forking off to the left.
        RenderUtil.line(pose, x, groundY, cx, crownY, Math.max(2.0F, scale * 1.2F), wood);
        RenderUtil.line(pose, x + scale * 0.4F, groundY - height * 0.6F,
                x - scale * 1.6F, groundY - height * 0.85F, Math.max(1.0F, scale * 0.7F), wood);

        // A crown of overlapping lobes: the main mass over the trunk, two darker lobes
        // low on either side, and a highlight lobe on top.
        int dark = RenderUtil.darker(leaves, 0.22F);
        RenderUtil.ellipse(pose, cx, crownY - scale * 1.2F, scale * 3.4F, scale * 2.4F, leaves);
        RenderUtil.ellipse(pose, x - scale * 1.8F, groundY - height * 0.9F, scale * 2.2F,
                scale * 1.6F, dark);
        RenderUtil.ellipse(pose, cx + scale * 2.0F, groundY - height * 0.95F, scale * 2.0F,
                scale * 1.5F, dark);
        RenderUtil.ellipse(pose, x + scale * 0.2F, crownY - scale * 2.2F, scale * 1.8F,
                scale * 1.3F, RenderUtil.brighter(leaves, 0.15F));
    }
}
