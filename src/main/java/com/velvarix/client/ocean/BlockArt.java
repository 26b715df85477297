/*
 * Draws flat, pixel-art block scenery as coloured rectangles through RenderUtil.rect against one
 * matrix. block is the basic unit: a filled square with edge strips and three speckles placed by
 * the integer mixer hash, so the same seed always gives the same look. grassBlock and sunkenBlock
 * build on it. The four scene methods stack these into domed columns whose heights come from
 * columnHeight. Submerged rows start at waterY and go toward +y, and terrain stacks toward -y from
 * waterY. Only mossyIsland takes a time value; the other scenes depend only on their arguments.
 */
package com.velvarix.client.ocean;

import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/** Tiny utility for building shaded Minecraft-style block scenery. */
public final class BlockArt {
  private BlockArt() {}

  public static void block(Matrix4f m, float x, float y, float size, int color, int seed) {
    RenderUtil.rect(m, x, y, size, size, color);
    // s is one eighth of size, never below 1, and is both the edge-strip width and the speckle
    // size; the strips are drawn after the fill so they cover its borders.
    float s = Math.max(1f, size / 8f);
    RenderUtil.rect(m, x, y, size, s, RenderUtil.brighter(color, 0.18f));
    RenderUtil.rect(m, x, y, s, size, RenderUtil.brighter(color, 0.10f));
    RenderUtil.rect(m, x, y + size - s, size, s, RenderUtil.darker(color, 0.28f));
    RenderUtil.rect(m, x + size - s, y, s, size, RenderUtil.darker(color, 0.18f));
    // Each speckle sits at s times 1..5 from the corner, since Math.abs(hash % 5) is 0..4; for
    // size 16, s = 2 and speckles start between x+2 and x+10 and end by x+12, inside the block.
    // Bit 0 of the same hash picks the darker or brighter shade, and bits from 5 upward pick the
    // row.
    for (int i = 0; i < 3; i++) {
      int hash = hash(seed + i * 977);
      float px = x + s * (1 + Math.abs(hash % 5));
      float py = y + s * (1 + Math.abs((hash >> 5) % 5));
      int variant = (hash & 1) == 0 ? RenderUtil.darker(color, 0.16f) : RenderUtil.brighter(color, 0.14f);
      RenderUtil.rect(m, px, py, s, s, variant);
    }
  }

  public static void grassBlock(Matrix4f m, float x, float y, float size, int grass, int dirt, int seed) {
    // The dirt block is drawn in full first, then its top quarter (at least 1) is covered with
    // grass. Three grass squares of size s hang just below that band, at s times 1..6 across,
    // seeded from seed * 31 + i rather than block's spacing.
    block(m, x, y, size, dirt, seed);
    float band = Math.max(1f, size / 4f);
    RenderUtil.rect(m, x, y, size, band, grass);
    float s = Math.max(1f, size / 8f);
    RenderUtil.rect(m, x, y, size, s, RenderUtil.brighter(grass, 0.20f));
    for (int i = 0; i < 3; i++) {
      int hash = hash(seed * 31 + i);
      float px = x + s * (1 + Math.abs(hash % 6));
      RenderUtil.rect(m, px, y + band, s, s, grass);
    }
  }

  private static void sunkenBlock(Matrix4f m, float x, float y, float size, int color, int water, int seed) {
    // Submerged rows pass their colour through RenderUtil.tint with the water colour at 0.55 and
    // then draw an ordinary block.
    block(m, x, y, size, RenderUtil.tint(color, water, 0.55f), seed);
  }

  /** Integer bit mixer for deterministic per-block variation. */
  private static int hash(int value) {
    // The result can be negative, so callers put the remainder or the hash through Math.abs before
    // using it as an offset.
    value ^= value >>> 16;
    value *= 0x7feb352d;
    value ^= value >>> 15;
    value *= 0x846ca68b;
    value ^= value >>> 16;
    return value;
  }

  private static int columnHeight(int x, int radius, float max, long seed, float noise) {
    // Height falls off as the square of the distance from the centre column, plus a seeded wobble
    // of up to 0.99 * noise. With radius 6, max 4.4 and noise 1.4, column 0 gets 4.4 plus
    // 0..1.386, which rounds to 4..6. Column 6 gets about 0.05 plus the wobble, so it is 0 or 1.
    float dome = 1f - Math.abs(x) / (radius + 0.7f);
    float base = dome * dome * max;
    int hash = Math.abs(hash((int) seed + x * 61));
    float wobble = (hash % 100) / 100f * noise;
    return Math.max(0, Math.round(base + wobble));
  }

  public static void tropicalIsland(
      Matrix4f m, float cx, float waterY, float unit, long seed,
      int grass, int dirt, int sand, int stone, int wood, int leaves, int water) {
    int radius = 6;
    for (int x = -radius; x <= radius; x++) {
      int h = columnHeight(x, radius, 4.4F, seed, 1.4F);
      float blockX = cx + x * unit;
      // Low columns and the two outermost on each side count as beach: they get sand and no grass
      // top.
      boolean beach = h <= 1 || Math.abs(x) >= radius - 1;
      for (int sub = 1; sub <= 2; sub++) {
        sunkenBlock(m, blockX, waterY + (sub - 1) * unit, unit, sand, water, (int) (seed + x * 7L + sub));
      }
      for (int y = 0; y < h; y++) {
        float blockY = waterY - (y + 1) * unit;
        int variant = (int) (seed + x * 31L + y * 17L);
        // The grass top is checked first, so a non-beach column taller than 3 has stone at the
        // bottom, grass on top and dirt between.
        if (y == h - 1 && !beach) {
          grassBlock(m, blockX, blockY, unit, grass, dirt, variant);
        } else if (y == 0 && h > 3) {
          block(m, blockX, blockY, unit, stone, variant);
        } else {
          block(m, blockX, blockY, unit, beach ? sand : dirt, variant);
        }
      }
    }
    // Recomputing column 0's height puts the trunk base in the slot just above that column's top
    // block. Each trunk block shifts 0.35 unit right, giving a leaning trunk.
    int apexH = columnHeight(0, radius, 4.4F, seed, 1.4F);
    float trunkX = cx;
    float trunkBaseY = waterY - (apexH + 1) * unit;
    for (int i = 0; i < 4; i++) {
      block(m, trunkX + i * unit * 0.35F, trunkBaseY - i * unit, unit, wood, (int) (seed + 90L + i));
    }
    // The crown row sits one unit above the fourth trunk block and is centred on its x. Its two
    // outer leaves drop one unit, and two more leaves go on top.
    float crownY = trunkBaseY - 4 * unit;
    float crownX = trunkX + 3 * unit * 0.35F;
    for (int x = -2; x <= 2; x++) {
      float dy = Math.abs(x) == 2 ? unit : 0F;
      block(m, crownX + x * unit, crownY + dy, unit, leaves, (int) (seed + 200L + x * 11L));
    }
    block(m, crownX, crownY - unit, unit, leaves, (int) (seed + 260L));
    block(m, crownX - unit, crownY - unit, unit, leaves, (int) (seed + 261L));
    RenderUtil.rect(m, crownX + unit * 0.2F, crownY + unit, unit * 0.35F, unit * 0.35F, 0xFF5A3B1E);
    RenderUtil.rect(m, crownX - unit * 0.6F, crownY + unit, unit * 0.35F, unit * 0.35F, 0xFF5A3B1E);
    // Two smaller stone blocks sit near the island edges just above the water line.
    block(m, cx + (radius - 2) * unit, waterY - unit, unit * 0.8F, stone, (int) (seed + 400L));
    block(m, cx - (radius - 1) * unit, waterY - unit * 0.9F, unit * 0.7F, stone, (int) (seed + 401L));
  }

  public static void iceberg(
      Matrix4f m, float cx, float waterY, float unit, long seed,
      int ice, int packedIce, int snow, int water) {
    int radius = 5;
    for (int x = -radius; x <= radius; x++) {
      int h = columnHeight(x, radius, 5.6F, seed, 2.2F);
      float blockX = cx + x * unit;
      // Each column has 2 or 3 submerged layers, picked by the hash. The first layer is ice and
      // the rest are packedIce.
      int under = 2 + Math.abs(hash((int) seed + x * 13)) % 2;
      for (int y = 0; y < under; y++) {
        sunkenBlock(m, blockX, waterY + y * unit, unit, y == 0 ? ice : packedIce, water,
            (int) (seed + x * 5L + y));
      }
      // All but the outermost columns get one more 0.8-size packedIce block below their submerged
      // layers.
      if (Math.abs(x) <= radius - 1) {
        sunkenBlock(m, cx + x * unit, waterY + under * unit, unit * 0.8F, packedIce, water,
            (int) (seed + x * 3L));
      }
      for (int y = 0; y < h; y++) {
        float blockY = waterY - (y + 1) * unit;
        int variant = (int) (seed + x * 23L + y * 41L);
        // The top block is snow; lower blocks alternate ice and packedIce by row parity.
        int blockColor = y == h - 1 ? snow : (y % 2 == 0 ? ice : packedIce);
        block(m, blockX, blockY, unit, blockColor, variant);
      }
    }
    // The spire starts on top of column 2, at the same height that column got. It has three blocks
    // of size 1, 0.78 and 0.56 units, each shifted by half its shrinkage so it stays centred, and
    // the last one is snow.
    float spireX = cx + 2 * unit;
    int spire = columnHeight(2, radius, 5.6F, seed, 2.2F);
    for (int i = 0; i < 3; i++) {
      float size = unit * (1F - i * 0.22F);
      float px = spireX + (unit - size) / 2F;
      float py = waterY - (spire + i + 1) * unit;
      block(m, px, py, size, i == 2 ? snow : ice, (int) (seed + 500L + i));
    }
  }

  public static void ruins(
      Matrix4f m, float cx, float waterY, float unit, long seed,
      int stone, int prismarine, int darkPrismarine, int lantern, int water) {
    int radius = 5;
    for (int x = -radius; x <= radius; x++) {
      int h = columnHeight(x, radius, 2.6F, seed, 1.6F);
      float blockX = cx + x * unit;
      for (int y = 0; y < 2; y++) {
        sunkenBlock(m, blockX, waterY + y * unit, unit, stone, water, (int) (seed + x * 11L + y));
      }
      for (int y = 0; y < h; y++) {
        float blockY = waterY - (y + 1) * unit;
        int variant = (int) (seed + x * 19L + y);
        int blockColor = y == h - 1 ? darkPrismarine : stone;
        block(m, blockX, blockY, unit, blockColor, variant);
      }
    }
    // Pillars stand on columns -3, 0 and 3 with 4, 6 and 3 blocks. Each starts on its column's
    // height, and every third block (y = 2, 5) is darkPrismarine.
    int[] pillars = {-3, 0, 3};
    int[] heights = {4, 6, 3};
    for (int i = 0; i < pillars.length; i++) {
      float x = cx + pillars[i] * unit;
      int h = columnHeight(pillars[i], radius, 2.6F, seed, 1.6F);
      for (int y = 0; y < heights[i]; y++) {
        float py = waterY - (h + y + 1) * unit;
        int part = y % 3 == 2 ? darkPrismarine : prismarine;
        block(m, x, py, unit, part, (int) (seed + i * 71L + y));
      }
      // Only the middle pillar gets a lantern block, one slot above its last block.
      if (i == 1) {
        block(m, x, waterY - (h + heights[i] + 1) * unit, unit, lantern, (int) (seed + 900L));
      }
    }
    block(m, cx + unit, waterY - unit * 1.6F, unit * 0.9F, prismarine, (int) (seed + 950L));
  }

  public static void mossyIsland(
      Matrix4f m, float cx, float waterY, float unit, long seed,
      int moss, int stone, int gravel, int wood, int leaves, int water, float time) {
    int radius = 5;
    for (int x = -radius; x <= radius; x++) {
      int h = columnHeight(x, radius, 3.6F, seed, 1.8F);
      float blockX = cx + x * unit;
      for (int y = 0; y < 2; y++) {
        sunkenBlock(m, blockX, waterY + y * unit, unit, gravel, water, (int) (seed + x * 9L + y));
      }
      for (int y = 0; y < h; y++) {
        float blockY = waterY - (y + 1) * unit;
        int variant = (int) (seed + x * 29L + y * 13L);
        block(m, blockX, blockY, unit, y == h - 1 ? moss : stone, variant);
      }
    }
    // The tree grows from the centre column: three straight trunk blocks, a three-wide leaf row
    // above them and one leaf block on top.
    int h = columnHeight(0, radius, 3.6F, seed, 1.8F);
    float trunkX = cx;
    float baseY = waterY - (h + 1) * unit;
    for (int i = 0; i < 3; i++) {
      block(m, trunkX, baseY - i * unit, unit, wood, (int) (seed + 120L + i));
    }
    float crownY = baseY - 3 * unit;
    for (int x = -1; x <= 1; x++) {
      block(m, trunkX + x * unit, crownY, unit, leaves, (int) (seed + 300L + x * 7L));
    }
    block(m, trunkX, crownY - unit, unit, leaves, (int) (seed + 340L));
    // One chain of four half-size moss blocks sits one column past each edge, and each block rises
    // 0.8 unit above the previous. The sideways offset multiplies Mth.m_14031_ of a time phase by
    // unit * 0.18 * i, so block 0 never moves and higher blocks move further. The side sign also
    // goes into the phase.
    for (int side = -1; side <= 1; side += 2) {
      float bx = cx + side * (radius + 1) * unit;
      for (int i = 0; i < 4; i++) {
        float bob = Mth.m_14031_(time * 1.2F + i * 0.6F + side) * unit * 0.18F * i;
        sunkenBlock(m, bx + bob, waterY + unit * 0.5F - i * unit * 0.8F, unit * 0.5F, moss, water,
            (int) (seed + side * 60L + i));
      }
    }
  }
}
