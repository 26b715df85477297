package com.velvarix.cosmetic;

import java.util.ArrayList;
import java.util.List;

/**
 * The hat collection. Every hat is a list of boxes anchored to the head,
 * built with the small shape helpers below.
 *
 * <p>Coordinates are in head space: negative y is up (brims sit around
 * {@code y = -6}, crowns around {@code y = -10}) and negative z is the face
 * side, so visors and badges sit at {@code z < 0}.</p>
 */
final class Hats {

    /** Cubes being built for the hat, in draw order. */
    private final List<CosmeticDef.Piece> list = new ArrayList<>();
    /**
     * The constructor is private so that only the static hat factories create builders. Each
     * factory uses a fresh builder, so no pieces are shared between hats.
     */
    private Hats() {}

    // ---- single-cube helpers -----------------------------------------------

    /** A cube on the head. x, y, z are its <b>min corner</b>. */
    private Hats box(float x, float y, float z, float w, float h, float d, int c) {
        // The piece is anchored to the head and added at the end of the list, so call order is
        // draw order. Returning this lets the hat factories chain calls.
        list.add(new CosmeticDef.Piece(CosmeticDef.Part.HEAD, x, y, z, w, h, d, c));
        return this;
    }

    /** A lit cube: the same as {@link #box}, but marked to shine in the dark. */
    private Hats glow(float x, float y, float z, float w, float h, float d, int c) {
        // This is the only place that calls lit(). Every other helper builds unlit boxes.
        list.add(new CosmeticDef.Piece(CosmeticDef.Part.HEAD, x, y, z, w, h, d, c).lit());
        return this;
    }

    /** A full-width, full-depth square slab. */
    private Hats layer(float y, float h, float half, int c) {
        // Because negative y is up, y is the top face and the slab extends h units downward. For
        // example, layer(-8.0f, 1.0f, 4.7f) fills y from -8.0 to -7.0 and x and z from -4.7 to
        // 4.7.
        return box(-half, y, -half, half * 2, h, half * 2, c);
    }

    /**
     * A solid octagonal slab at one height: a full-width middle bar, a bar on
     * each of the other two faces, and four corner blocks.
     *
     * {@code half} is the distance to a flat face, {@code cut} how far the
     * corners are stepped in. {@code cut = 0} leaves a square.
     */
    private Hats octagon(float y, float h, float half, float cut, int c) {
        // The spine runs the full width in x but is stepped in by cut in z. With half 7.4 and cut
        // 2.4 it covers x from -7.4 to 7.4 and z from -5.0 to 5.0.
        box(-half, y, -(half - cut), half * 2, h, (half - cut) * 2, c);   // spine
        // The back bar covers z from -half to -(half - cut) and the face bar covers z from half -
        // cut to half. Together with the spine they make a plus shape with square notches at the
        // corners.
        box(-(half - cut), y, -half, (half - cut) * 2, h, cut, c);        // back
        box(-(half - cut), y, half - cut, (half - cut) * 2, h, cut, c);   // face
        // Each corner block is cut/2 on a side, so it fills only the inner half of each notch and
        // leaves a two-step corner. With cut 2.4, k is 1.2, and the back-left block spans x and z
        // from -6.2 to -5.0. With cut 0, k is 0, and the corner blocks are empty boxes that are
        // still added to the list.
        float k = cut / 2f;     // corner blocks fill the stepped-in corners
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                float x = sx < 0 ? -(half - cut) - k : (half - cut);
                float z = sz < 0 ? -(half - cut) - k : (half - cut);
                box(x, y, z, k, h, k, c);
            }
        return this;
    }

    /**
     * The same octagon, but <b>hollow</b>: four walls {@code t} units thick
     * plus the four corner blocks, with the middle left open.
     */
    private Hats octRing(float y, float h, float half, float cut, float t, int c) {
        // The four walls stop short of the corners by cut, so no two walls overlap. The notches
        // are filled only by the k-sized blocks below, placed exactly as in octagon.
        box(-(half - cut), y, -half, (half - cut) * 2, h, t, c);          // back wall
        box(-(half - cut), y, half - t, (half - cut) * 2, h, t, c);       // face wall
        box(-half, y, -(half - cut), t, h, (half - cut) * 2, c);          // spine wall
        box(half - t, y, -(half - cut), t, h, (half - cut) * 2, c);       // side wall
        float k = cut / 2f;
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                float x = sx < 0 ? -(half - cut) - k : (half - cut);
                float z = sz < 0 ? -(half - cut) - k : (half - cut);
                box(x, y, z, k, h, k, c);
            }
        return this;
    }

    /** A hollow rectangular ring: four walls of thickness {@code t}. */
    private Hats ring(float y, float h, float half, float t, int c) {
        box(-half, y, -half, half * 2, h, t, c);                          // back
        box(-half, y, half - t, half * 2, h, t, c);                       // face
        // The spine and side walls are shortened by t at each end so they do not overlap the back
        // and face walls. With half 4.82 and t 0.25, they run 9.14 units in z, from -4.57 to 4.57.
        box(-half, y, -half + t, t, h, half * 2 - t * 2, c);              // spine
        box(half - t, y, -half + t, t, h, half * 2 - t * 2, c);           // side
        return this;
    }

    /**
     * {@code n} evenly spaced vertical strands on each of the four faces at one
     * height. {@code half} is the distance to a flat face, {@code width} the
     * size of one strand.
     */
    private Hats strands(float y, float h, float half, int n, float width, int c) {
        // Dividing the face into n + 1 gaps keeps the first and last strands one step away from
        // the corners. With half 4.6 and n 4, the step is 1.84 and the strands are centred at
        // -2.76, -0.92, 0.92 and 2.76. When n is 0 or less, the loop adds nothing.
        float step = (half * 2) / (n + 1);            // keep the ends off the corners
        for (int i = 1; i <= n; i++) {
            float at = -half + step * i;
            // Each strand is 0.14 thick and sits 0.12 outside the flat face and 0.02 inside it, so
            // it stands slightly proud of the slab it decorates. The face and side strands are
            // offset the same way on the opposite sides.
            box(at - width / 2f, y, -half - 0.12f, width, h, 0.14f, c);  // back
            box(at - width / 2f, y, half - 0.02f, width, h, 0.14f, c);   // face
            box(-half - 0.12f, y, at - width / 2f, 0.14f, h, width, c);  // spine
            box(half - 0.02f, y, at - width / 2f, 0.14f, h, width, c);   // side
        }
        return this;
    }

    /**
     * The result is an immutable copy, so later calls on the builder cannot change a hat that has
     * already been returned.
     */
    private List<CosmeticDef.Piece> done() { return List.copyOf(list); }

    // ==== STRAW HAT ===========================================================
    //
    // Wide octagonal straw brim, a stepped crown with dark strands, a ribbon
    // band and a bow on the side.

    static List<CosmeticDef.Piece> straw() {
        final int STRAW = 0xD8C078, LIGHT = 0xE4CF8C, DARK = 0xB59A55,
                  UNDER = 0x9C7E3E, BAND = 0xC9AE63, RIB = 0x6A2A22;
        Hats h = new Hats();
        // brim - top, underside and an outer rim
        h.octagon(-7.0f,  0.5f, 7.4f, 2.4f, STRAW)
         .octagon(-6.55f, 0.25f,7.2f, 2.3f, UNDER)
         .octRing(-6.75f, 0.55f,7.5f, 2.5f, 0.6f, BAND);
        // crown - stepped octagons narrowing to the top
        h.layer(-8.0f,  1.0f, 4.7f, STRAW)
         .octagon(-8.9f,  0.9f, 4.6f, 0.9f, LIGHT)
         .octagon(-9.5f,  0.6f, 4.2f, 1.0f, STRAW)
         .octagon(-9.75f, 0.25f,3.1f, 0.9f, DARK);
        // plaiting - dark strands down each side of the crown
        h.strands(-9.4f, 2.4f, 4.6f, 4, 0.22f, DARK);
        // ribbon band around the crown just above the brim
        h.ring(-7.85f, 0.75f, 4.82f, 0.25f, RIB);
        // bow on the side of the band - two loops, a knot and two tails
        h.box(-5.10f, -8.25f, -1.6f, 0.45f, 1.00f, 1.2f, RIB)
         .box(-5.10f, -8.25f,  0.4f, 0.45f, 1.00f, 1.2f, RIB)
         .box(-5.20f, -8.00f, -0.45f, 0.60f,0.60f,0.9f, 0x4A1A16)
         .box(-5.05f, -7.40f, -0.90f, 0.35f,1.30f,0.5f, RIB)
         .box(-5.05f, -7.40f,  0.30f, 0.35f,1.10f,0.5f, RIB);
        return h.done();
    }

    // ==== BEANIE ==============================================================
    //
    // Ribbed cuff, knit dome with darker rows, and a pom pom on top.

    static List<CosmeticDef.Piece> beanie() {
        final int WOOL = 0xB4483C, BRIM = 0x8E362D, RIB = 0xA23F34,
                  COLE = 0x9E3C32, POM = 0xEDE8F4, POMA = 0xCFC8D8;
        Hats h = new Hats();
        // ribbed cuff
        h.ring(-6.40f, 1.7f, 4.75f, 0.55f, BRIM)
         .strands(-6.40f, 1.7f, 4.75f, 6, 0.42f, RIB);
        // knit dome with two darker rows around its side
        h.layer(-8.6f,  2.3f, 4.55f, WOOL)
         .ring(-7.4f,  0.18f, 4.62f, 0.20f, COLE)
         .ring(-8.2f,  0.18f, 4.62f, 0.20f, COLE)
         .octagon(-9.3f,  0.75f, 4.2f, 1.0f, WOOL)
         .octagon(-9.75f, 0.5f,  3.2f, 1.0f, COLE)
         .octagon(-10.0f, 0.3f,  2.0f, 0.60f,WOOL);
        // pom pom - a rounded ball built from crossed boxes
        h.box(-1.30f, -11.90f, -1.3f, 2.60f,2.10f,2.6f, POM)
         .box(-1.75f, -11.50f, -0.9f, 3.50f,1.30f,1.8f, POM)
         .box(-0.90f, -11.50f, -1.75f,1.80f,1.30f,3.5f, POM)
         .box(-0.80f, -12.25f, -0.8f, 1.60f,0.40f,1.6f, POM)
         .box(-1.35f, -10.10f,-1.35f, 2.70f,0.35f,2.7f, POMA);   // shadow under ball
        return h.done();
    }

    // ==== CAPTAIN'S CAP =======================================================
    //
    // Navy crown with piping, a dark visor, a gold band and a gold anchor badge.

    static List<CosmeticDef.Piece> captain() {
        final int NAVY  = 0x2C3E56, LINE  = 0x1A2638,
                  PIPE  = 0x4A6488, VISOR = 0x0A0E14, HV = 0x2A3444,
                  ANC   = 0xC9A227, ANCA  = 0x9C7A1A, ANCW = 0xE6C55A;
        Hats h = new Hats();
        // crown - band, wider top, piped octagonal lid
        h.layer(-7.4f,  1.8f, 4.6f,  LINE)
         .layer(-8.6f,  1.2f, 4.8f,  NAVY)
         .octagon(-9.3f,  0.75f, 5.2f, 0.9f, NAVY)
         .octRing(-9.35f,0.25f,5.25f, 0.95f,0.3f,PIPE)
         .octagon(-9.45f,0.15f,4.6f,  1.0f, 0x34496A);
        // visor with a highlight along its front edge
        h.box(-3.7f, -5.95f, -6.3f, 7.4f,0.45f,1.8f, VISOR)
         .box(-3.1f, -5.75f, -7.3f, 6.2f,0.4f,1.1f, VISOR)
         .box(-3.0f, -5.82f, -7.35f,6.0f,0.08f,0.25f, HV);
        // gold band across the front with a button at each end
        h.box(-3.9f, -6.75f,-4.82f, 7.8f,0.35f,0.25f, ANC)
         .box(-3.9f, -6.45f,-4.82f, 7.8f,0.12f,0.25f, ANCA)
         .box(-4.45f, -6.85f,-4.60f, 0.6f,0.6f,0.6f,  ANCW)
         .box( 3.85f, -6.85f,-4.60f, 0.6f,0.6f,0.6f,  ANCW);
        // gold anchor badge on the front
        h.box(-0.30f, -8.95f, -4.95f, 0.6f,0.45f,0.3f, ANCW)
         .box(-0.20f, -8.55f, -4.95f, 0.4f,1.80f,0.3f, ANC)
         .box(-0.85f, -8.35f, -4.95f, 1.7f,0.30f,0.3f, ANC)
         .box(-1.10f, -7.00f, -4.95f, 2.2f,0.30f,0.3f, ANC)
         .box(-1.25f, -7.45f,-4.95f, 0.3f,0.60f,0.3f,  ANC)
         .box( 0.95f, -7.45f,-4.95f, 0.3f,0.60f,0.3f,  ANC);
        // gold leaves either side of the badge
        for (int i = 0; i < 4; i++) {
            // Each leaf is 0.45 lower than the last and moves 0.12 inward. The left leaf's inner
            // edge starts at -1.45 and the right leaf's at 1.45, so the two columns mirror each
            // other.
            float y = -8.6f + i * 0.45f;
            h.box(-1.9f + i * 0.12f, y, -4.92f, 0.45f, 0.3f, 0.25f, ANCA)
             .box( 1.45f - i * 0.12f,y, -4.92f, 0.45f, 0.3f, 0.25f, ANCA);
        }
        return h.done();
    }

    // ==== SOU'WESTER ==========================================================
    //
    // Oilskin crown with seams, a brim that runs longer at the back, and a
    // chin strap with a brass button.

    static List<CosmeticDef.Piece> souWester() {
        final int OIL = 0xE0B23C, YAT = 0x9C7620,
                  TAR = 0xB88E28,
                  LEATH = 0x6A5020, BUR = 0xC9A227;
        Hats h = new Hats();
        // crown - stepped octagons narrowing to the top
        h.layer(-7.6f,  1.6f, 4.6f,  OIL)
         .octagon(-8.8f,  1.25f,4.45f,1.00f,OIL)
         .octagon(-9.7f,  0.95f,3.8f, 1.1f, OIL)
         .octagon(-10.2f, 0.55f,2.6f, 0.9f, OIL);
        // seams crossing the top and running down each side
        h.box(-0.12f,-10.28f, -2.6f,0.24f,0.10f,5.2f,TAR)
         .box(-2.6f,-10.28f,-0.12f,5.2f,0.10f,0.24f,TAR)
         .box(-0.12f,-9.6f, -4.66f,0.24f,3.6f,0.12f, TAR)
         .box(-0.12f,-9.6f,  4.54f,0.24f,3.6f,0.12f, TAR)
         .box(-4.66f,-9.6f,-0.12f,0.12f,3.6f,0.24f,TAR)
         .box( 4.54f,-9.6f,-0.12f,0.12f,3.6f,0.24f,TAR);
        // brim - short at the front, long and lowered at the back, with
        // darker underside strips
        h.box(-5.0f, -6.20f, -6.10f, 10.0f, 0.55f, 1.6f, OIL)
         .box(-6.0f, -6.20f, -4.60f, 1.5f, 0.55f, 8.6f, OIL)
         .box( 4.5f, -6.20f, -4.60f, 1.5f, 0.55f, 8.6f, OIL)
         .box(-5.8f, -6.00f,  4.00f, 11.6f,0.55f, 2.2f, OIL)
         .box(-5.5f, -5.50f,  6.1f,  11.0f,0.55f, 1.5f, OIL)
         .box(-5.0f, -5.66f, -6.05f,10.0f, 0.12f,1.5f,YAT)
         .box(-5.7f, -5.47f,  4.05f,11.4f, 0.12f,2.1f,YAT);
        // leather chin strap hooked up to a brass button
        h.box(-4.62f, -6.00f,-0.40f, 0.25f,6.0f,0.7f,LEATH)
         .box( 4.37f, -6.00f,-0.40f, 0.25f,6.0f,0.7f,LEATH)
         .box(-4.70f, -2.60f,-0.55f, 0.4f,0.6f,1.0f,BUR);
        return h.done();
    }

    // ==== RUNNER'S CAP ========================================================
    //
    // White cap with stitched seams, a blue button, front badge and peak, and
    // a strap with a clip at the back.

    static List<CosmeticDef.Piece> runner() {
        final int WHITE = 0xE8E4F2, CREAM = 0xC4C0D2,
                  PEAK  = 0x2C86BE, PEAKA = 0x1E5A80,
                  CLIP  = 0xD0D0D8;
        Hats h = new Hats();
        // crown - white dome with a seam ring near the bottom
        h.layer(-7.8f,  2.2f, 4.6f, WHITE)
         .octagon(-8.9f,  1.15f,4.45f, 1.0f,WHITE)
         .octagon(-9.5f,  0.65f,3.7f, 1.0f,WHITE)
         .ring(-5.75f,0.25f,4.65f,0.2f,CREAM);
        // stitched seams
        h.box(-0.10f,-9.55f,-4.70f, 0.2f,0.1f,9.4f, CREAM)
         .box(-4.70f,-9.55f,-0.10f, 9.4f,0.1f,0.2f, CREAM)
         .box(-0.70f,-9.95f,-0.70f, 1.4f,0.45f,1.4f, PEAK);    // crown button
        // front badge
        h.box(-2.1f, -8.7f,-4.78f, 4.2f,1.5f,0.2f, PEAK)
         .box(-1.2f, -8.35f,-4.85f, 2.4f,0.8f,0.1f,WHITE)
         .box(-0.5f, -8.15f,-4.92f, 1.0f,0.4f,0.1f,PEAK);
        // peak and its darker underside
        h.box(-3.7f, -5.65f,-6.40f,7.4f,0.45f,1.9f, PEAK)
         .box(-3.2f, -5.45f,-7.80f,6.4f,0.45f,1.4f, PEAK)
         .box(-4.2f, -5.45f,-5.90f,0.6f,0.4f,1.4f, PEAK)
         .box( 3.6f, -5.45f,-5.90f,0.6f,0.4f,1.4f, PEAK)
         .box(-3.6f, -5.22f,-7.75f,7.2f,0.10f,3.2f,PEAKA);   // underside
        // strap at the back and its clip
        h.box(-1.8f,-6.40f, 4.52f, 3.6f,0.6f,0.2f, PEAK)
         .box(-0.35f,-6.50f,4.6f,  0.7f,0.8f,0.2f, CLIP);
        return h.done();
    }

    // ==== HARBOURMASTER'S CAP =================================================
    //
    // Black crown with gold bands, a dark visor trimmed in gold, and a lit
    // gold badge on the front.

    static List<CosmeticDef.Piece> harbourmaster() {
        final int NAVY = 0x14202B, BAND = 0x1E2E3C,
                  GOLD = 0xC9A227, GOLDA = 0xE6C55A, GOLDB = 0xA8831C,
                  VIS = 0x0A1018;
        Hats h = new Hats();
        // crown - band, wider top, octagonal lid with a gold rim
        h.layer(-7.6f,  2.0f, 4.6f, NAVY)
         .layer(-8.7f,  1.2f, 4.85f, NAVY)
         .octagon(-9.4f,  0.75f,5.25f, 0.9f,BAND)
         .octRing(-9.45f,0.25f,5.3f, 0.95f,0.3f,GOLDB);
        // two gold bands around the bottom of the crown
        h.ring(-6.1f,  0.45f,4.70f, 0.25f,GOLD)
         .ring(-6.75f, 0.3f, 4.70f, 0.25f,GOLDA);
        // visor with alternating gold trim tiles, set back towards the middle
        h.box(-3.8f, -5.65f,-6.40f,7.6f,0.5f,1.9f, VIS)
         .box(-3.2f, -5.45f,-7.40f,6.4f,0.45f,1.1f, VIS);
        for (int i = 0; i < 7; i++) {
            float x = -3.1f + i * 0.95f;
            // The tiles span x from -3.1 to 3.2. The middle tile (i = 3) reaches furthest forward,
            // at z = -7.2, and each step outward moves a tile back by 0.2, so the ends sit at
            // -6.6. Colours alternate GOLD and GOLDB by index.
            h.box(x, -5.75f, -7.2f + Math.abs(i-3)*0.2f, 0.6f,0.12f,0.9f, i % 2==0?GOLD:GOLDB);
        }
        // lit gold cross badge on the front band, with side bars and a base bar
        h.glow(-0.30f, -8.9f,-5.05f,0.6f,1.8f,0.3f,GOLDA)
         .glow(-0.90f, -8.3f,-5.05f,1.8f,0.6f,0.3f,GOLDA)
         .box(-1.5f, -8.0f,-4.98f,0.4f,1.2f,0.25f,GOLDB)
         .box( 1.1f, -8.0f,-4.98f,0.4f,1.2f,0.25f,GOLDB)
         .box(-1.2f, -7.0f,-4.98f,2.4f,0.3f,0.25f,GOLD);
        return h.done();
    }

    // ==== CROWN OF TIDES ======================================================
    //
    // A brass band with eight foam spires whose tips glow, a foam badge and
    // a glowing gem on the front.

    static List<CosmeticDef.Piece> crownOfTides() {
        final int ROOT = 0xC9A227, MID = 0x8A6B38, TIP = 0xE6C55A,
                  FOAM = 0x6BD1B8, GLOW = 0xA8F0DC, WHITE = 0xF2FFFA;
        Hats h = new Hats();
        // brass band with a darker lower edge and a bright upper edge
        h.ring(-9.4f,  1.9f, 4.55f,0.6f, ROOT)
         .ring(-7.7f,  0.35f,4.65f,0.4f, MID)
         .ring(-9.55f, 0.3f, 4.65f,0.4f, TIP);
        // eight spires: a foam base, a lighter middle and a lit tip, each
        // {x, z, height}. Corners first, then the middle of each side.
        float[][] spires = {{-4.0f,-4.0f,2.4f},{3.0f,-4.0f,2.4f},{-4.0f,3.0f,2.4f},{3.0f,3.0f,2.4f},
                            {-0.5f,-4.2f,4.2f},{-0.5f,3.2f,3.0f},{-4.2f,-0.5f,3.0f},{3.2f,-0.5f,3.0f}};
        // The corner spires use -4.0 and 3.0 because x and z are min corners of 1-wide boxes. This
        // places them symmetrically at -4..-3 and 3..4.
        for (float[] s : spires) {
            float x = s[0], z = s[1], h2 = s[2];
            // The three pieces are stacked without gaps. The foam base spans 0.45·h2 above y =
            // -9.4, the middle the next 0.35·h2, and the lit tip the last 0.2·h2, so the spire's
            // total height is h2. With h2 = 2.4, these are 1.08, 0.84 and 0.48.
            h.box(x, -9.4f - h2*0.45f, z,       1.0f, h2*0.45f, 1.0f, FOAM)
             .box(x+0.15f, -9.4f - h2*0.80f, z+0.15f, 0.7f,h2*0.35f,0.7f, GLOW)
             .glow(x+0.3f, -9.4f - h2, z+0.3f, 0.4f, h2*0.2f, 0.4f, WHITE);
        }
        // foam crests either side of the front spire
        h.box(-2.6f, -10.0f,-4.75f, 1.6f,0.6f,0.3f, FOAM)
         .box( 1.0f, -10.0f,-4.75f, 1.6f,0.6f,0.3f, FOAM)
         .box(-2.2f, -10.4f,-4.75f, 0.6f,0.4f,0.3f, GLOW)
         .box( 1.6f, -10.4f,-4.75f, 0.6f,0.4f,0.3f, GLOW);
        // central glowing brow-gem
        h.glow(-0.75f, -8.9f,-5.00f, 1.5f, 1.5f, 0.4f, FOAM)
         .glow(-0.40f, -8.55f,-5.12f, 0.8f, 0.8f, 0.2f, GLOW)
         // white studs on the sides and back of the band
         .box(-4.85f, -8.8f,-0.45f, 0.4f, 0.9f, 0.9f, WHITE)
         .box( 4.45f, -8.8f,-0.45f, 0.4f, 0.9f, 0.9f, WHITE)
         .box(-0.45f, -8.8f, 4.45f, 0.9f, 0.9f, 0.4f, WHITE);
        return h.done();
    }

    // ==== PEARL DIADEM ========================================================
    //
    // A thin silver band with an arch of pearls on posts over the brow, a
    // glowing gem and pearl drops in the middle, and pearls at the temples.

    static List<CosmeticDef.Piece> pearlDiadem() {
        final int SILV = 0xD8DCE4, SILVA = 0xA8ACB8, PEARL = 0xF4F0F8,
                  PEARLO = 0xDCD4E4, FOAM = 0x6BD1B8;
        Hats h = new Hats();
        // the band - a thin silver ring with a darker edge
        h.ring(-8.5f,  0.55f,4.45f, 0.3f,SILV)
         .ring(-8.0f,  0.15f,4.50f, 0.3f,SILVA);
        // arch over the brow: seven silver posts, tallest in the middle, each
        // topped with a pearl of alternating shade
        float[] walker = {0.3f,0.7f,1.2f,1.8f,1.2f,0.7f,0.3f};
        for (int i = 0; i < walker.length; i++) {
            float x = -3.15f + i * 0.9f;
            // Each pearl starts 0.45 above its post's top and is 0.85 tall, so it overlaps the
            // post by 0.4 and always rests on it, whatever the post's height.
            h.box(x, -8.5f-walker[i], -4.6f, 0.3f, walker[i], 0.25f, SILV)
             .box(x-0.3f, -8.95f-walker[i], -4.75f, 0.85f,0.85f,0.55f, i%2==0?PEARL:PEARLO);
        }
        // glowing gem above the middle post, and two pearls hanging below
        //        the band on the brow
        h.glow(-0.55f, -10.9f,-4.9f, 1.1f, 1.4f, 0.4f, FOAM)
         .box(-0.35f, -8.1f, -4.75f, 0.7f, 0.7f, 0.5f, PEARL)
         .box(-0.2f, -7.4f, -4.7f, 0.4f, 0.5f, 0.4f, PEARLO);
        // three pearls in a row along each temple
        for (int side = -1; side <= 1; side += 2) {
            // The asymmetric starts are min corners of 0.4-wide boxes, giving mirrored spans of
            // -4.75..-4.35 and 4.35..4.75.
            float x = side < 0 ? -4.75f : 4.35f;
            h.box(x, -8.8f, -2.6f, 0.4f, 0.7f, 0.7f, PEARL)
             .box(x, -8.8f, -0.35f, 0.4f, 0.7f, 0.7f, PEARLO)
             .box(x, -8.8f, 1.9f, 0.4f, 0.7f, 0.7f, PEARL);
        }
        return h.done();
    }
}
