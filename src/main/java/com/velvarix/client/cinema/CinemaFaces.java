package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientAppearances;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.render.IslanderRenderer;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.FishermanSkin;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.HttpTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Blink and talk faces for cinema puppets. A sheet that ships drawn
 * {@code _blink} and {@code _talk} textures beside it uses those; otherwise
 * the features are located in a classic 64-pixel sheet and cut-out textures
 * are built from a copy of it. A face that cannot be found stays still.
 */
@OnlyIn(Dist.CLIENT)
final class CinemaFaces {
    private CinemaFaces() {}

    /** Releases every registered cut-out and forgets the built face sets. */
    static void reset() {
        // Releasing the registered textures frees their GPU images; SETS must be cleared too, or
        // cached Faces would point at released locations.
        var mc = Minecraft.m_91087_();
        for (var e : OWNED.entrySet()) {
            mc.m_91097_().m_118513_(new ResourceLocation("velvarix", e.getKey()));
        }
        OWNED.clear();
        SETS.clear();
    }

    private record Faces(ResourceLocation base, ResourceLocation blink,
                         ResourceLocation talk, ResourceLocation half) {}

    private static final Map<String, Faces> SETS = new HashMap<>();
    private static final Map<String, DynamicTexture> OWNED = new HashMap<>();
    private static int serial;

    /** Fallback sheet for the viewer's puppet. */
    static final ResourceLocation HERO = new ResourceLocation("velvarix", "textures/entity/npc/heart/hero.png");
    /** Talk faces are off. */
    private static final boolean TALK = false;

    /**
     * The sheet the viewer wears: the hero while recording or without a
     * player; else their custom skin link, their own Mojang skin, their
     * wardrobe skin, or the hero.
     */
    static ResourceLocation viewerSkin() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || CinemaRecorder.shooting()) {
            return HERO;
        }
        UUID id = mc.f_91074_.m_20148_();
        // A custom link takes priority even over the player's own-skin setting.
        ResourceLocation site = ClientSkins.custom(id);
        if (site != null) {
            return site;
        }
        Appearance look = ClientAppearances.get(id);
        if (look.ownSkin()) {
            return mc.f_91074_.m_108560_();    // the player's own Mojang skin
        }
        return look.skin() != FishermanSkin.DEFAULT ? look.skin().texture() : HERO;
    }

    /** Whether the viewer's sheet uses the slim model — their custom
     *  link's model, or the model of their Mojang skin. */
    static boolean viewerSlim() {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || CinemaRecorder.shooting()) {
            return false;
        }
        UUID id = mc.f_91074_.m_20148_();
        if (ClientSkins.custom(id) != null) {
            Boolean custom = ClientSkins.slim(id);
            // Treated as wide when the slim flag is unknown.
            return custom != null && custom;
        }
        Appearance look = ClientAppearances.get(id);
        if (look.ownSkin()) {
            return "slim".equals(mc.f_91074_.m_108564_());
        }
        return false;
    }

    /**
     * The sheet a puppet wears: {@code "player"} wears the viewer's skin,
     * a {@code ns:path} skin is used as given, else the islander texture
     * for the declared face.
     */
    static ResourceLocation baseOf(Entity e, CinemaScript.Actor def) {
        var mc = Minecraft.m_91087_();
        if (def != null && "player".equals(def.skin())) {
            return viewerSkin();
        }
        // Only skins containing a colon count as resource locations; other names fall through to
        // the islander texture.
        if (def != null && def.skin() != null && def.skin().contains(":")) {
            return new ResourceLocation(def.skin());
        }
        return IslanderRenderer.baseTexture(def != null ? def.face() : 0);
    }

    /**
     * The texture to render now for the actor under {@code key}: the blink
     * face while lying or mid-blink, else the base sheet. Face sets are
     * built once per key and cached.
     */
    static ResourceLocation texture(Entity e, String key, CinemaScript.Actor def, float clock) {
        Faces f = SETS.get(key);
        if (f == null) {
            ResourceLocation base = baseOf(e, def);
            if (base == null) {
                return null;    // nothing to wear
            }
            // Player-skinned puppets are read from the texture manager, because their sheet may be
            // a downloaded texture rather than a packaged resource.
            f = build(key, base, def != null && "player".equals(def.skin()));
            // Cached per key even when the face stays still, so detection runs once per key until
            // reset.
            SETS.put(key, f);
        }
        // The key's hash staggers blinks between actors.
        int seed = key.hashCode();
        Cinema.time(Minecraft.m_91087_().m_91296_());
        String clip = Cinema.clipOf(e);
        // Lying clips, shaken or not, keep the eyes shut.
        if (f.blink != null && ("cin_lie".equals(clip)
                || "cin_lie_shaken".equals(clip))) {
            return f.blink;
        }
        if (f.blink != null && blinking(clock, seed)) {
            return f.blink;
        }
        return f.base;
    }

    /** A blink every few seconds, shut for about a tenth of a second; the
     *  period and phase depend on the seed. */
    private static boolean blinking(float clock, int seed) {
        // Period ranges from 4.3 s to 4.3 + 6 * 0.29 = 6.04 s; the phase offset ranges over
        // 0..4.92 s.
        float period = 4.3f + java.lang.Math.floorMod(seed, 7) * 0.29f;
        // With a negative clock the remainder is negative, which is below 0.11, so blinking stays
        // true until the clock turns positive.
        float phase = (clock + java.lang.Math.floorMod(seed, 13) * 0.41f) % period;
        return phase < 0.11f;
    }

    /** Whether the mouth is open while talking, from layered noise. */
    @SuppressWarnings("unused")
    private static boolean mouthOpen(float clock, int seed) {
        float n = CinemaCamera.noise(clock * 3.1f, 1.9f, seed * 0.13f)
                + 0.35f * Mth.m_14031_(clock * 21f + seed);
        return n > 0.05f;
    }

    /**
     * Uses drawn {@code _blink} and {@code _talk} sheets (and an optional
     * {@code _half}) beside the base when they exist. Otherwise reads the
     * sheet — the downloaded texture for the viewer's skin — and cuts blink
     * and talk faces from it. A sheet that isn't 64 wide and at least 32
     * high, or whose face can't be found, stays still.
     */
    private static Faces build(String key, ResourceLocation base, boolean downloaded) {
        String p = base.m_135815_();
        if (p.endsWith(".png")) {
            String stem = p.substring(0, p.length() - 4);
            ResourceLocation blink = new ResourceLocation(base.m_135827_(), stem + "_blink.png");
            ResourceLocation talk = new ResourceLocation(base.m_135827_(), stem + "_talk.png");
            ResourceLocation half = new ResourceLocation(base.m_135827_(), stem + "_half.png");
            ResourceManager rm = Minecraft.m_91087_().m_91098_();
            // Both drawn sheets must exist; a lone _blink is ignored and the cut-out path is used
            // instead.
            if (rm.m_213713_(blink).isPresent() && rm.m_213713_(talk).isPresent()) {
                return new Faces(base, blink, talk,
                        rm.m_213713_(half).isPresent() ? half : null);
            }
        }
        NativeImage img = null;
        try {
            // A downloaded sheet may not be in the texture manager yet, so the resource manager is
            // tried next.
            img = downloaded ? download(base) : read(base);
            if (img == null && downloaded) {
                img = read(base);
            }
            // Only classic 64-wide sheets have the face at 8..15 and the hat at 40..47, which the
            // pixel maths below depends on.
            if (img == null || img.m_84982_() != 64 || img.m_85084_() < 32) {
                return new Faces(base, null, null, null);
            }
            Face face = locate(img);
            if (face == null) {
                return new Faces(base, null, null, null);
            }
            ResourceLocation blink = register(key + "_blink", shut(img, face));
            ResourceLocation talk = face.mouthRow >= 0
                    ? register(key + "_talk", open(img, face)) : null;
            return new Faces(base, blink, talk, null);
        } catch (Exception e) {
            // Decoding is best-effort; a failure leaves the face still.
            VelvaRix.LOGGER.debug("[VelvaRix] cinema face {} left still: {}", key, e.toString());
            return new Faces(base, null, null, null);
        } finally {
            if (img != null) {
                // Freed in all paths; the cut-outs hold their own copies, made by copy().
                img.close();
            }
        }
    }

    /** A packaged sheet, read from the resource manager. */
    private static NativeImage read(ResourceLocation rl) throws Exception {
        Optional<Resource> res = Minecraft.m_91087_().m_91098_().m_213713_(rl);
        if (res.isEmpty()) {
            return null;
        }
        try (InputStream in = res.get().m_215507_()) {
            return NativeImage.m_85058_(in);
        }
    }

    /**
     * The pixels of a texture already in the texture manager: a copy of a
     * dynamic texture's 64-wide image, or an HTTP texture bound and read
     * back. Anything else gives null.
     */
    private static NativeImage download(ResourceLocation rl) {
        AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_118506_(rl);
        if (tex == null) {
            return null;
        }
        if (tex instanceof DynamicTexture dyn) {
            NativeImage px = dyn.m_117991_();
            if (px != null && px.m_84982_() == 64) {
                // Copied so that closing the image in build() leaves the live texture's pixels
                // intact.
                NativeImage copy = new NativeImage(64, 64, true);
                copy.m_85054_(px);
                return copy;
            }
            return null;
        }
        if (!(tex instanceof HttpTexture)) {
            return null;
        }
        // Binds the texture so its pixels can be read back from the GPU into img; the image is
        // fixed at 64x64.
        tex.m_117966_();
        NativeImage img = new NativeImage(64, 64, false);
        img.m_85045_(0, false);
        return img;
    }

    private static ResourceLocation register(String name, NativeImage img) {
        // A running serial keeps every registered path unique.
        String path = "cinema_face/" + name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]", "_") + "_" + (serial++);
        DynamicTexture tex = new DynamicTexture(img);
        ResourceLocation rl = new ResourceLocation("velvarix", path);
        Minecraft.m_91087_().m_91097_().m_118495_(rl, tex);
        // Tracked so that reset() can release the texture.
        OWNED.put(path, tex);
        return rl;
    }

    /** The found features of one sheet. */
    private static final class Face {
        int eyeRow = -1;
        int eyeRows = 1;
        final boolean[] eyeCol = new boolean[8];
        int mouthRow = -1;
        final boolean[] mouthCol = new boolean[8];
        int skin;
    }

    /**
     * NativeImage pixels are packed ABGR: red in the low byte and alpha in the high byte.
     */
    private static int red(int c) { return c & 0xff; }
    private static int green(int c) { return (c >> 8) & 0xff; }
    private static int blue(int c) { return (c >> 16) & 0xff; }
    private static int alpha(int c) { return c >>> 24; }
    private static int abgr(int alpha, int red, int green, int blue) {
        return alpha << 24 | blue << 16 | green << 8 | red;
    }
    /**
     * Manhattan RGB distance ranging from 0 to 765; alpha is ignored.
     */
    private static int dist(int c1, int c2) {
        return Math.abs(red(c1) - red(c2))
                + Math.abs(green(c1) - green(c2))
                + Math.abs(blue(c1) - blue(c2));
    }

    /** The visible pixel: the hat layer where it is opaque, else the face. */
    private static int seen(NativeImage img, int x, int y) {
        int hat = img.m_84985_(x + 32, y);
        return alpha(hat) > 200 ? hat : img.m_84985_(x, y);
    }

    /**
     * Finds the skin colour (the commonest in the lower face), the eye
     * row(s) and the mouth row. Null when the skin is too dark or the eyes
     * can't be found, or when the hat layer covers them.
     */
    private static Face locate(NativeImage img) {
        Face f = new Face();
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = 12; y <= 15; y++) {
            for (int x = 9; x <= 14; x++) {
                // Alpha is forced to opaque so that equal colours with different alpha count
                // together.
                counts.merge(seen(img, x, y) | 0xff000000, 1, Integer::sum);
            }
        }
        int skin = 0;
        int best = 0;
        for (var e : counts.entrySet()) {
            if (e.getValue() > best) {
                best = e.getValue();
                skin = e.getKey();
            }
        }
        // Dark skins are skipped, because the fixed thresholds can't separate their eyes from the
        // skin.
        if (red(skin) + green(skin) + blue(skin) < 120) {
            return null;    // too dark to cut
        }
        f.skin = skin;
        int bestScore = 0;
        for (int y = 10; y <= 13; y++) {
            int left = 0, right = 0;
            boolean[] cols = new boolean[8];
            for (int i = 0; i < 8; i++) {
                int c = seen(img, 8 + i, y);
                // Columns 0 and 7 are the face edges and are never counted as eyes.
                if (dist(c, skin) > 90 && i >= 1 && i <= 6) {
                    cols[i] = true;
                    if (i < 4) {
                        left++;
                    } else {
                        right++;
                    }
                }
            }
            // Each side must have one or two dark pixels, as a pair of eyes would.
            if (left < 1 || right < 1 || left > 2 || right > 2) {
                continue;
            }
            // Skip rows where the hat layer is opaque and not skin-coloured.
            if (alpha(img.m_84985_(41, y)) > 200 && dist(img.m_84985_(41, y), skin) > 90) {
                continue;
            }
            // Ties favour row 12 through the +1 bonus; otherwise the first best row, scanning from
            // 10, wins.
            int score = left + right + (y == 12 ? 1 : 0);
            if (score > bestScore) {
                bestScore = score;
                f.eyeRow = y;
                System.arraycopy(cols, 0, f.eyeCol, 0, 8);
            }
        }
        if (f.eyeRow < 0) {
            return null;
        }
        // Give up when the hat layer draws over the eyes.
        for (int i = 0; i < 8; i++) {
            // Even a faint hat pixel (alpha above 30) over an eye would hide the painted lid.
            if (f.eyeCol[i] && alpha(img.m_84985_(40 + i, f.eyeRow)) > 30) {
                return null;
            }
        }
        // A non-skin row above the eyes that differs from the row above it
        // joins the eye as a second row.
        if (f.eyeRow > 10) {
            int above = 0;
            for (int i = 0; i < 8; i++) {
                if (!f.eyeCol[i]) {
                    continue;
                }
                if (dist(seen(img, 8 + i, f.eyeRow - 1), skin) > 90
                        && dist(seen(img, 8 + i, f.eyeRow - 1),
                        seen(img, 8 + i, f.eyeRow - 2)) > 30) {
                    above++;
                }
            }
            if (above >= 2 && f.eyeRow - 1 >= 10) {
                f.eyeRow--;
                f.eyeRows = 2;
            }
        }
        // The mouth is searched from one row below the eye block, so there is a gap of at least
        // one row.
        for (int y = f.eyeRow + f.eyeRows + 1; y <= 15; y++) {
            int n = 0;
            boolean[] cols = new boolean[8];
            for (int i = 2; i <= 5; i++) {
                int c = seen(img, 8 + i, y);
                if (dist(c, skin) > 60) {
                    cols[i] = true;
                    n++;
                }
            }
            // Columns 0 and 7 must be skin-coloured, so a full-width band such as a beard doesn't
            // count as a mouth.
            if (n >= 1 && n <= 4
                    && dist(seen(img, 8, y), skin) < 60
                    && dist(seen(img, 15, y), skin) < 60) {
                f.mouthRow = y;
                System.arraycopy(cols, 0, f.mouthCol, 0, 8);
                break;
            }
        }
        return f;
    }

    private static NativeImage copy(NativeImage img) {
        NativeImage out = new NativeImage(img.m_84982_(), img.m_85084_(), true);
        out.m_85054_(img);
        return out;
    }

    /** Eyes painted over with skin, the bottom row as a darker lash line. */
    private static NativeImage shut(NativeImage img, Face f) {
        NativeImage out = copy(img);
        int skin = f.skin;
        int lash = abgr(255, red(skin) * 62 / 100,
                green(skin) * 55 / 100, blue(skin) * 52 / 100);
        for (int row = 0; row < f.eyeRows; row++) {
            int y = f.eyeRow + row;
            for (int i = 0; i < 8; i++) {
                // On a two-row eye, dark pixels of the extra row in columns 1..6 are painted too,
                // even outside the eye columns.
                if (!f.eyeCol[i]
                        && !(f.eyeRows == 2
                        && dist(img.m_84985_(8 + i, y), skin) > 90
                        && i >= 1 && i <= 6)) {
                    continue;
                }
                boolean bottom = row == f.eyeRows - 1;
                out.m_84988_(8 + i, y, bottom ? lash : skin);
            }
        }
        return out;
    }

    /** An open mouth: a dark inside, the lip moved one row down. */
    private static NativeImage open(NativeImage img, Face f) {
        NativeImage out = copy(img);
        int inside = abgr(255, 58, 22, 24);
        for (int i = 0; i < 8; i++) {
            if (!f.mouthCol[i]) {
                continue;
            }
            int lip = img.m_84985_(8 + i, f.mouthRow);
            out.m_84988_(8 + i, f.mouthRow, inside);
            // Lip moves down only within the face; at row 15 the lip is lost.
            if (f.mouthRow + 1 <= 15) {
                out.m_84988_(8 + i, f.mouthRow + 1, lip);
            }
        }
        return out;
    }
}
