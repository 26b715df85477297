package com.velvarix.client.screen;

import com.velvarix.client.ClientHeart;
import com.velvarix.client.widget.Layout;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import org.lwjgl.glfw.GLFW;

/**
 * A bound book showing one lore page at a time, with clickable words for
 * paging and closing.
 */
@OnlyIn(Dist.CLIENT)
public class LoreBookScreen extends Screen implements ClientHeart.Queued {

    // ----- palette: a bound book on a table -----
    private static final int LEATHER      = 0xFF3A2314; // cover face
    private static final int LEATHER_DARK = 0xFF24150B; // cover edge / its shadow side
    private static final int STITCH       = 0xFFB89566; // stitching thread
    private static final int BRASS        = 0xFFC9A048; // corner clasps, lit face
    private static final int BRASS_DARK   = 0xFF7A5A22; // corner clasps, shadow face
    private static final int INK          = 0xFF35240F; // body type
    private static final int INK_SOFT     = 0xFF7B6243; // kicker, page counter
    private static final int RED_INK      = 0xFF8A2617; // title, hovered words
    private static final int RIBBON       = 0xFF8E1F22; // page-mark ribbon
    private static final int RIBBON_DARK  = 0xFF5E1214;

    // ----- paper -----

    private static final ResourceLocation PAPER =
            new ResourceLocation("velvarix", "dynamic/lore_paper");
    /**
     * The noise grid, the wrap arithmetic and the size given to the paper blit all depend on this
     * value.
     */
    private static final int TEX = 256;
    /** The paper texture is generated and registered only once. */
    private static boolean paperReady;

    // ----- content -----
    private final Component kicker;
    private final Component title;
    private final Component text;
    /** Italicised paragraph after the text: who to go and find. Null = nothing. */
    private final Component clue;

    private int w;
    private int h;
    private int x;
    private int y;

    /** The body lines, split into pages in {@link #paginate}. */
    private final List<List<FormattedCharSequence>> pages = new ArrayList<>();
    private int page;

    /** When the screen first opened, for the entrance settle. */
    private long openedAt;

    // ----- words a player can press -----

    private record Zone(int id, int x, int y, int w, int h) {
        boolean in(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
    private final List<Zone> zones = new ArrayList<>();
    private int hoverZone;
    private static final int Z_BACK = 1;
    private static final int Z_NEXT = 2;
    private static final int Z_CLOSE = 3;

    /** Screen handed back to {@link ClientHeart} when this one closes. */
    private Screen returnTo;

    public LoreBookScreen(Component kicker, Component title, Component text, Component clue) {
        super(title);
        this.kicker = kicker;
        this.title = title;
        this.text = text;
        this.clue = clue;
    }

    /** Opens an explore page directly. */
    public static void openRead(String zone, int index, int total, String clue) {
        // Opened directly, the screen has no return screen, so closing passes null to ClientHeart.
        Minecraft.m_91087_().m_91152_(read(zone, index, total, clue, null));
    }

    /** Builds an explore page without opening it; {@code back} is where closing returns to. */
    public static LoreBookScreen read(String zone, int index, int total, String clue,
                                      Screen back) {
        Component kicker = Component.m_237110_("explore.velvarix.book_kicker",
                Component.m_237115_("location.velvarix." + zone), index + 1, total);
        LoreBookScreen screen = new LoreBookScreen(kicker,
                Component.m_237115_("explore.velvarix." + zone + "." + index + ".title"),
                Component.m_237115_("explore.velvarix." + zone + "." + index + ".text"),
                authorClue(clue));
        // read() sets this field directly because the constructor does not take a return screen.
        screen.returnTo = back;
        return screen;
    }

    /**
     * {@code "slope|sun|text|kind"}, or {@code "done"}. Null for a missing,
     * empty or short clue.
     */
    public static Component authorClue(String clue) {
        if (clue == null || clue.isEmpty()) return null;
        // "done" is matched exactly, before splitting.
        if (clue.equals("done")) return Component.m_237115_("explore.velvarix.author_done");
        String[] p = clue.split("\\|");
        // Clues with fewer than four parts show nothing. Any parts after the fourth are ignored.
        if (p.length < 4) return null;
        return Component.m_237110_("explore.velvarix.author_next",
                Component.m_237115_("explore.velvarix.way.slope." + p[0]),
                Component.m_237115_("explore.velvarix.way.sun." + p[1]),
                p[2], Component.m_237115_("explore.velvarix.clue_kind." + p[3]));
    }

    @Override
    public void returnTo(Screen screen) { this.returnTo = screen; }

    @Override
    public void m_7379_() { ClientHeart.closed(returnTo); }

    /**
     * Builds a record page. The id's first letter picks the kicker group
     * ({@code n}, {@code s} or {@code d}); anything else falls back to {@code n}.
     */
    public static LoreBookScreen father(String id) {
        // An empty id is guarded here, because substring(0, 1) would throw on it.
        String group = id.isEmpty() ? "n" : id.substring(0, 1);
        if (!group.equals("n") && !group.equals("s") && !group.equals("d")) group = "n";
        Component kicker = Component.m_237110_("heart.velvarix.records_kicker." + group,
                Component.m_237115_("heart.velvarix.rec." + id + ".label"));
        return new LoreBookScreen(
                kicker,
                Component.m_237115_("heart.velvarix.rec." + id + ".title"),
                Component.m_237115_("heart.velvarix.rec." + id + ".text"),
                null);
    }

    /**
     * Opens a page from the zone/index tags the stack carries. Returns false,
     * opening nothing, when the stack has no {@code FcZone} tag.
     */
    public static boolean openRecord(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Without an FcZone tag, nothing opens and the caller gets false.
        if (tag == null || !tag.m_128441_("FcZone")) return false;
        String zone = tag.m_128461_("FcZone");
        // A missing FcIndex is read as 0, which shows as page 1 in the kicker.
        int index = tag.m_128451_("FcIndex");
        Component kicker = Component.m_237110_("explore.velvarix.book_kicker",
                Component.m_237115_("location.velvarix." + zone), index + 1,
                tag.m_128451_("FcTotal"));
        Component clue = tag.m_128441_("FcClue")
                ? Component.m_237113_(tag.m_128461_("FcClue")) : null;
        Minecraft.m_91087_().m_91152_(new LoreBookScreen(kicker,
                Component.m_237115_("explore.velvarix." + zone + "." + index + ".title"),
                Component.m_237115_("explore.velvarix." + zone + "." + index + ".text"),
                clue));
        return true;
    }

    // ----- paper, painted -----

    /**
     * Generates the paper texture once: a mottled stock, short fibres, small
     * specks and two stains, from a fixed seed so it is the same every time.
     */
    private static void paper() {
        // The flag is static and is set before generating, so every book screen shares one texture
        // and it is built at most once.
        if (paperReady) return;
        paperReady = true;

        NativeImage img = new NativeImage(TEX, TEX, false);
        // A fixed seed makes every run paint the same paper.
        Random r = new Random(1987L);

        // A mottled stock: smoothed value noise over three octaves.
        float[] blot = new float[TEX * TEX];
        for (int oct = 0; oct < 3; oct++) {
            // Cells are 64, 32 and then 16 pixels across. Each finer octave adds half the weight
            // of the one before.
            int cell = 64 >> oct;
            // The grid has two extra rows and columns so that ix + 1 and iy + 1 stay inside it at
            // the right and bottom edges. For example, with cell 64 there are n = 6 points, the
            // largest ix is 3 and ix + 1 is 4.
            int n = TEX / cell + 2;
            float[] grid = new float[n * n];
            for (int i = 0; i < grid.length; i++) grid[i] = r.nextFloat();
            for (int py = 0; py < TEX; py++) {
                for (int px = 0; px < TEX; px++) {
                    float fx = (float) px / cell;
                    float fy = (float) py / cell;
                    int ix = (int) fx, iy = (int) fy;
                    float tx = fx - ix, ty = fy - iy;
                    // Smoothstep easing, 3t² - 2t³, hides the cell seams in the bilinear blend.
                    tx = tx * tx * (3 - 2 * tx);
                    ty = ty * ty * (3 - 2 * ty);
                    float a = grid[iy * n + ix], b = grid[iy * n + ix + 1];
                    float c = grid[(iy + 1) * n + ix], d = grid[(iy + 1) * n + ix + 1];
                    blot[py * TEX + px] += (Mth.m_14179_(ty, Mth.m_14179_(tx, a, b), Mth.m_14179_(tx, c, d)) - 0.5f) / (1 << oct);
                }
            }
        }
        for (int py = 0; py < TEX; py++) {
            for (int px = 0; px < TEX; px++) {
                // Brightness stays close to 1. The noise sways it by about ±10%, and per-pixel
                // grain adds a little under ±2%.
                float k = 1f + blot[py * TEX + px] * 0.10f + (r.nextFloat() - 0.5f) * 0.035f;
                set(img, px, py, 0xEF, 0xE2, 0xC0, k);
            }
        }

        // Fibres: short straight strokes, a third of them darker, the rest lighter.
        for (int i = 0; i < 520; i++) {
            int px = r.nextInt(TEX), py = r.nextInt(TEX);
            int len = 3 + r.nextInt(9);
            boolean dark = r.nextInt(3) == 0;
            double ang = r.nextDouble() * Math.PI;
            for (int s = 0; s < len; s++) {
                // floorMod wraps strokes that run past an edge onto the opposite side. Negative
                // offsets also land in 0..255.
                int qx = Math.floorMod(px + (int) Math.round(Math.cos(ang) * s), TEX);
                int qy = Math.floorMod(py + (int) Math.round(Math.sin(ang) * s), TEX);
                tint(img, qx, qy, dark ? 0.94f : 1.03f);
            }
        }

        // Specks: small dots, darkest at the centre.
        for (int i = 0; i < 70; i++) {
            int px = r.nextInt(TEX), py = r.nextInt(TEX);
            float rad = 0.8f + r.nextFloat() * 2.2f;
            for (int qy = -3; qy <= 3; qy++) for (int qx = -3; qx <= 3; qx++) {
                float d = Mth.m_14116_(qx * qx + qy * qy);
                if (d <= rad) tint(img, Math.floorMod(px + qx, TEX), Math.floorMod(py + qy, TEX),
                        0.90f + (d / rad) * 0.08f);
            }
        }

        stain(img, 196, 206, 38);
        stain(img, 40, 62, 22);

        DynamicTexture tex = new DynamicTexture(img);
        tex.m_117960_(true, false);
        Minecraft.m_91087_().m_91097_().m_118495_(PAPER, tex);
    }

    /** A faint round stain with a wavy rim and a darker ring at its edge. */
    private static void stain(NativeImage img, int cx, int cy, int radius) {
        for (int py = cy - radius - 3; py <= cy + radius + 3; py++) {
            for (int px = cx - radius - 3; px <= cx + radius + 3; px++) {
                // Unlike fibres and specks, stains are clipped at the image edge rather than
                // wrapped.
                if (px < 0 || py < 0 || px >= TEX || py >= TEX) continue;
                // The sine of five times the angle gives the rim five gentle lobes, each within
                // ±6% of the radius.
                double wob = 1.0 + 0.06 * Math.sin(Math.atan2(py - cy, px - cx) * 5);
                double d = Math.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy)) / (radius * wob);
                // Pixels up to 6% beyond the wobbled radius still belong to the ring.
                if (d > 1.06) continue;
                float k;
                if (d <= 0.94) k = 0.975f;          // the stain's body
                else k = 0.88f;                     // the darker ring
                tint(img, px, py, k);
            }
        }
    }

    /** Writes the colour scaled by {@code k}, blue slightly less; the image stores ABGR. */
    private static void set(NativeImage img, int x, int y,
                            int r, int g, int b, float k) {
        int rr = Mth.m_14045_(Math.round(r * k), 0, 255);
        int gg = Mth.m_14045_(Math.round(g * k), 0, 255);
        // Blue is scaled down an extra 2% on every write. Each tint() pass therefore warms the
        // pixel a little more.
        int bb = Mth.m_14045_(Math.round(b * k * 0.98f), 0, 255);
        // The channels are packed ABGR, and tint() unpacks them in the same order.
        img.m_84988_(x, y, 0xFF000000 | (bb << 16) | (gg << 8) | rr);
    }

    /** Multiply in place, maintaining the paper's warm cast. */
    private static void tint(NativeImage img, int x, int y, float k) {
        int c = img.m_84985_(x, y);
        // The channels are read back in the ABGR order that set() wrote.
        int r = c & 0xFF, g = (c >> 8) & 0xFF, b = (c >> 16) & 0xFF;
        set(img, x, y, r, g, b, k);
    }

    // ----- layout -----

    @Override
    protected void m_7856_() {
        // Size first, then split: splitting against a panel that then changed
        // would put words on a page that no longer fits them.
        w = Math.min(320, this.f_96543_ - 56);
        int maxH = Math.min(252, this.f_96544_ - 48);
        // The panel grows with the wrapped body and clue, within the screen.
        int words = f_96547_.m_92923_(text, w - 44).size()
                + (clue == null ? 0 : 2 + f_96547_.m_92923_(clue, w - 44).size());
        // This adds the header (37), the title block, 11 per body line, then 14 and 30 for the
        // footer. For example, 10 lines under a 25-pixel title give 37 + 25 + 110 + 14 + 30 = 216.
        int natural = 37 + titleBlock() + words * 11 + 14 + 30;
        // The floor is capped at maxH so that on a short screen the lower bound never goes above
        // the upper one.
        h = Mth.m_14045_(natural, Math.min(150, maxH), maxH);
        x = (this.f_96543_ - w) / 2;
        y = (this.f_96544_ - h) / 2;

        // openedAt is set only on the first layout, so later layouts do not replay the sound or
        // restart the slide-in.
        if (openedAt == 0L) {
            openedAt = System.currentTimeMillis();
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 0.9f, 0.8f));
        }
        // Pagination runs after h is fixed, because the number of lines per page comes from h.
        paginate();
    }

    /** Body wrap width, inside the page margins. */
    private int textW() { return w - 44; }

    /**
     * Splits the text, then the clue under its heading, into pages. Pages after
     * the first hold three more lines.
     */
    private void paginate() {
        pages.clear();
        // Body lines that fit on the first page under the kicker and title, never fewer than four.
        // For example, h = 252 with a 25-pixel title block gives (252 - 74 - 25) / 11 = 13 lines.
        int lines = Math.max(4, (h - 74 - titleBlock()) / 11);
        List<FormattedCharSequence> all = new ArrayList<>(f_96547_.m_92923_(text, textW()));
        if (clue != null) {
            all.add(FormattedCharSequence.f_13691_);
            all.add(Component.m_237115_("explore.velvarix.book_next")
                    .m_130938_(s -> s.m_178520_(0x8A2617).m_131155_(true)).m_7532_());
            all.addAll(f_96547_.m_92923_(clue.m_6881_().m_130938_(s -> s.m_131155_(true)), textW()));
        }
        int first = lines;
        List<FormattedCharSequence> current = new ArrayList<>();
        int room = first;
        for (FormattedCharSequence line : all) {
            if (current.size() >= room) {
                pages.add(current);
                current = new ArrayList<>();
                // Pages after the first have no title, so each holds three more lines than the
                // first.
                room = lines + 3;
            }
            current.add(line);
        }
        // There is always at least one page, even for empty text with no clue, so pages.get(page)
        // in content() never sees an empty list.
        if (!current.isEmpty() || pages.isEmpty()) pages.add(current);
        // Re-running the layout, for example after a resize, can leave fewer pages. This keeps the
        // current page in range.
        page = Math.min(page, pages.size() - 1);
    }

    /** The largest title scale that fits on one line; at 1 the title wraps. */
    private float titleScale() {
        // The width is computed the same way as w, from the screen width. The result therefore
        // does not depend on w having been set.
        int room = Math.min(320, this.f_96543_ - 56) - 44;
        if (Layout.displayWidth(f_96547_, title, 2f) <= room) return 2f;
        return Layout.displayWidth(f_96547_, title, 1.5f) <= room ? 1.5f : 1f;
    }

    /** The height the title takes on the first page. */
    private int titleBlock() {
        float s = titleScale();
        // A scaled title takes one line plus 8. A wrapped title takes 10 per line plus 5, matching
        // the advances in content().
        return s > 1f ? Layout.displayHeight(f_96547_, s) + 8
                : f_96547_.m_92923_(title, Math.min(320, this.f_96543_ - 56) - 44).size() * 10 + 5;
    }

    private int titleLines() {
        return titleScale() > 1f ? 1 : f_96547_.m_92923_(title, textW()).size();
    }

    /** Negative = back. */
    private void turn(int step) {
        // The target is clamped to the existing pages. At either end nothing changes and no sound
        // plays.
        int to = Math.max(0, Math.min(pages.size() - 1, page + step));
        if (to == page) return;
        page = to;
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0f));
    }

    // ----- drawing -----

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(g);
        g.m_280024_(0, 0, this.f_96543_, this.f_96544_, 0x66000000, 0xAA000000);
        paper();
        // Clickable words are rebuilt every frame. A click tests the zones from the last frame
        // drawn.
        zones.clear();

        // The book slides up into place over 220ms with a cubic ease-out.
        float open = Mth.m_14036_((System.currentTimeMillis() - openedAt) / 220f, 0f, 1f);
        // Cubic ease-out: halfway through (open = 0.5), the book is 0.875 of the way in.
        float ease = 1f - (1f - open) * (1f - open) * (1f - open);

        g.m_280168_().m_85836_();
        // The book starts 10 pixels low and rises to its place.
        g.m_280168_().m_252880_(0f, (1f - ease) * 10f, 0f);

        cover(g);
        page(g);
        ribbon(g);
        // The mouse is shifted by the same slide offset, so hover highlighting lines up with where
        // the words are drawn.
        content(g, mouseX, mouseY - Math.round((1f - ease) * 10f));

        g.m_280168_().m_85849_();
    }

    /** The leather board, nine pixels past the page, stitched round and clasped at the corners. */
    private void cover(GuiGraphics g) {
        int m = 9;                              // board overhang past the leaf
        int cx = x - m, cy = y - m;
        int cw = w + m * 2, ch = h + m * 2;

        // Drop shadow in two falloffs.
        g.m_280509_(cx + 4, cy + 6, cx + cw + 4, cy + ch + 7, 0x55000000);
        g.m_280509_(cx + 2, cy + 3, cx + cw + 2, cy + ch + 3, 0x40000000);

        // Boards: a dark border and a leather face inside it.
        g.m_280509_(cx, cy, cx + cw, cy + ch, LEATHER_DARK);
        g.m_280024_(cx + 1, cy + 1, cx + cw - 1, cy + ch - 1, LEATHER, LEATHER_DARK);
        // A faint highlight along the top edge.
        g.m_280024_(cx + 1, cy + 1, cx + cw - 1, cy + 14, 0x22FFE0B0, 0x00FFE0B0);

        // Stitching: dashed rows along all four edges.
        int sx0 = cx + 4, sy0 = cy + 4, sx1 = cx + cw - 4, sy1 = cy + ch - 4;
        for (int px = sx0; px < sx1; px += 6) {
            g.m_280509_(px, sy0, Math.min(px + 3, sx1), sy0 + 1, STITCH);
            g.m_280509_(px, sy1 - 1, Math.min(px + 3, sx1), sy1, STITCH);
        }
        for (int py = sy0; py < sy1; py += 6) {
            g.m_280509_(sx0, py, sx0 + 1, Math.min(py + 3, sy1), STITCH);
            g.m_280509_(sx1 - 1, py, sx1, Math.min(py + 3, sy1), STITCH);
        }

        // Brass clasps, one per corner.
        corner(g, cx, cy, false, false);
        corner(g, cx + cw, cy, true, false);
        corner(g, cx, cy + ch, false, true);
        corner(g, cx + cw, cy + ch, true, true);
    }

    private static void corner(GuiGraphics g, int px, int py, boolean right, boolean bottom) {
        int s = 9;
        int x0 = right ? px - s : px;
        int y0 = bottom ? py - s : py;
        g.m_280509_(x0, y0, x0 + s, y0 + s, BRASS_DARK);
        g.m_280509_(x0 + 1, y0 + 1, x0 + s - 1, y0 + s - 1, BRASS);
        g.m_280509_(x0 + 2, y0 + 2, x0 + 4, y0 + 4, 0xFFF1D58A);
        // A rivet towards the inner side of the plate.
        int rx0 = right ? x0 + 2 : x0 + s - 4;
        int ry0 = bottom ? y0 + 2 : y0 + s - 4;
        g.m_280509_(rx0, ry0, rx0 + 2, ry0 + 2, BRASS_DARK);
    }

    /** The single paper leaf, with aged edges and a turned-up corner. */
    private void page(GuiGraphics g) {
        // Contact shadow: two falloffs under the leaf.
        g.m_280509_(x + 2, y + 2, x + w + 2, y + h + 2, 0xFFD2C29A);
        g.m_280509_(x + 1, y + 1, x + w + 1, y + h + 1, 0xFFE0D2AC);

        // The paper, offset by the title so different pages show different grain.
        int sheetU = Math.floorMod(title.getString().hashCode(), 64);
        // A 192×192 patch of the paper is stretched to fill the whole leaf, whatever its size.
        g.m_280411_(PAPER, x, y, w, h, sheetU, 0, 192, 192, TEX, TEX);

        // Aged edges: top and bottom washes, a wide shade on the left and a narrow one on the right.
        g.m_280024_(x, y, x + w, y + 8, 0x30553A12, 0x00553A12);
        g.m_280024_(x, y + h - 10, x + w, y + h, 0x00553A12, 0x38553A12);
        for (int i = 0; i < 12; i++) {
            // The alpha falls off quadratically from the left edge: 70 at i = 0 and 17 at i = 6.
            int a = (int) (70 * (1 - i / 12f) * (1 - i / 12f));
            g.m_280509_(x + i, y, x + i + 1, y + h, (a << 24) | 0x3A2410);
        }
        for (int i = 0; i < 6; i++) {
            int a = (int) (40 * (1 - i / 6f));
            g.m_280509_(x + w - 1 - i, y, x + w - i, y + h, (a << 24) | 0x553A12);
        }

        // The turned-up bottom-right corner.
        int c = 12;   // fold size
        // Each row is one pixel shorter than the row below it, which forms the diagonal edge of
        // the fold.
        for (int i = 0; i < c; i++) g.m_280509_(x + w - c + i, y + h - i - 1, x + w, y + h - i, 0xFF1E120A); // dog-ear edge
        for (int i = 0; i < c; i++) g.m_280509_(x + w - c, y + h - c + i, x + w - c + (c - i), y + h - c + i + 1, 0xFFD9C79C); // lifted face
        g.m_280509_(x + w - c, y + h - c, x + w - c + 1, y + h, 0x553A2410); // the shadow the lift casts
    }

    /** The bookmark ribbon: a stub above the cover and a forked tail hanging below it. */
    private void ribbon(GuiGraphics g) {
        int rx = x + w - 30;
        g.m_280509_(rx, y - 9, rx + 7, y + 3, RIBBON);
        g.m_280509_(rx, y - 9, rx + 1, y + 3, RIBBON_DARK);
        g.m_280509_(rx + 5, y - 9, rx + 7, y + 3, 0xFFA8303A);
        g.m_280509_(rx, y + 3, rx + 7, y + 4, 0x40000000);   // its shadow on the page
        int top = y + h + 9, bottom = y + h + 26;
        g.m_280509_(rx + 1, top, rx + 8, bottom - 3, 0x40000000);
        g.m_280509_(rx, top, rx + 7, bottom - 4, RIBBON);
        g.m_280509_(rx, top, rx + 1, bottom - 4, RIBBON_DARK);
        g.m_280509_(rx + 5, top, rx + 7, bottom - 4, 0xFFA8303A);
        for (int i = 0; i < 4; i++) {
            g.m_280509_(rx, bottom - 4 + i, rx + 3 - i, bottom - 3 + i, RIBBON_DARK);
            g.m_280509_(rx + 4 + i, bottom - 4 + i, rx + 7, bottom - 3 + i, RIBBON);
        }
    }

    private void content(GuiGraphics g, int mouseX, int mouseY) {
        int tx = x + 22;
        int ty = y + 16;
        int tw = textW();

        // The kicker in capitals, centred over a small ornament.
        Component head = Component.m_237113_(kicker.getString().toUpperCase(Locale.ROOT));
        Layout.drawCentered(g, f_96547_, head, x + w / 2, ty, tw, INK_SOFT);
        ty += 11;
        ornament(g, x + w / 2, ty + 2, Math.min(tw, 150), INK_SOFT);
        ty += 10;

        if (page == 0) {
            // The title shows on the first page only: scaled up if it fits, else wrapped.
            float scale = titleScale();
            if (scale > 1f) {
                int tWidth = Layout.displayWidth(f_96547_, title, scale);
                Layout.display(g, f_96547_, title, x + (w - tWidth) / 2, ty, scale, RED_INK, 0);
                ty += Layout.displayHeight(f_96547_, scale) + 8;
            } else {
                for (FormattedCharSequence line : f_96547_.m_92923_(title, tw)) {
                    g.m_280649_(f_96547_, line, x + (w - f_96547_.m_92724_(line)) / 2, ty, RED_INK, false);
                    ty += 10;
                }
                ty += 5;
            }
        }

        for (FormattedCharSequence line : pages.get(page)) {
            g.m_280649_(f_96547_, line, tx, ty, INK, false);
            ty += 11;
        }

        footer(g, mouseX, mouseY);
    }

    /** A faded rule broken by a small diamond. */
    private void ornament(GuiGraphics g, int cx, int cy, int width, int colour) {
        int half = width / 2;
        // The mask and OR set the alpha to exactly 0x60 and keep the colour's RGB, so the rule is
        // fainter than the diamond.
        g.m_280509_(cx - half, cy, cx - 6, cy + 1, colour & 0x60FFFFFF | 0x60000000);
        g.m_280509_(cx + 6, cy, cx + half, cy + 1, colour & 0x60FFFFFF | 0x60000000);
        // The diamond in the middle.
        g.m_280509_(cx - 1, cy - 2, cx + 1, cy + 3, colour);
        g.m_280509_(cx - 2, cy - 1, cx + 2, cy + 2, colour);
        g.m_280509_(cx - 3, cy, cx + 3, cy + 1, colour);
    }

    /** Close in the middle; a page counter and arrows when there is more than one page. */
    private void footer(GuiGraphics g, int mouseX, int mouseY) {
        int fy = y + h - 22;
        ornament(g, x + w / 2, fy - 6, Math.min(textW(), 200), 0xFFB09A74);
        hoverZone = 0;

        Component close = Component.m_237115_("lore.velvarix.close");
        int cw = f_96547_.m_92852_(close);
        word(g, Z_CLOSE, close, x + (w - cw) / 2, fy + 2, mouseX, mouseY);

        if (pages.size() > 1) {
            Component count = Component.m_237110_("lore.velvarix.page", page + 1, pages.size());
            g.m_280614_(f_96547_, count, x + w - 22 - f_96547_.m_92852_(count) - 16, fy + 2, INK_SOFT, false);
            if (page > 0) word(g, Z_BACK, Component.m_237113_("\u2039 "), x + 20, fy + 2, mouseX, mouseY);
            if (page < pages.size() - 1)
                word(g, Z_NEXT, Component.m_237113_(" \u203a"), x + w - 30, fy + 2, mouseX, mouseY);
        }
    }

    private void word(GuiGraphics g, int id, Component label, int wx, int wy, int mouseX, int mouseY) {
        int ww = f_96547_.m_92852_(label);
        // The hit box pads the word by 4 pixels on each side and 3 above. At 14 pixels tall, it
        // also covers the underline.
        Zone zone = new Zone(id, wx - 4, wy - 3, ww + 8, 14);
        zones.add(zone);
        boolean hover = zone.in(mouseX, mouseY);
        // hoverZone is reset to 0 in footer() each frame, so 0 means no word is hovered.
        if (hover) hoverZone = id;
        g.m_280614_(f_96547_, label, wx, wy, hover ? RED_INK : INK, false);
        g.m_280509_(wx, wy + 10, wx + ww, wy + 11, hover ? RED_INK : 0x803A2A12);
    }

    // ----- input -----

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (Zone zone : zones) {
                if (!zone.in(mouseX, mouseY)) continue;
                // Only the first zone under the pointer acts, and the click is consumed whichever
                // id it has.
                switch (zone.id()) {
                    case Z_BACK -> turn(-1);
                    case Z_NEXT -> turn(1);
                    case Z_CLOSE -> m_7379_();
                }
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D) turn(1);
        else if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A) turn(-1);
        else if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
            // On the last page, Enter or Space closes the book instead of turning.
            if (page < pages.size() - 1) turn(1);
            else m_7379_();
        } else return super.m_7933_(key, scan, modifiers);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling down turns forward and scrolling up turns back. The scroll is always consumed.
        turn(delta < 0 ? 1 : -1);
        return true;
    }

    @Override
    public boolean m_7043_() { return false; }
}
