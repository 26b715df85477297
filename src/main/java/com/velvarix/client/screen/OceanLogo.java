package com.velvarix.client.screen;

import com.velvarix.client.ocean.FishRenderer;
import com.velvarix.client.ocean.FishSpecies;
import com.velvarix.client.ocean.RenderUtil;
import com.velvarix.client.widget.OceanTheme;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

/**
 * The VelvaRix wordmark: the word lettered on a wooden plank with rope ends, flanked by
 * two fish. The blocky glyph grids and their four-shade palettes are exposed for painters
 * that draw the word as cubes.
 */
@OnlyIn(Dist.CLIENT)
public final class OceanLogo {

    private OceanLogo() {}

    // Each glyph is a grid of cells: '#' is filled, '.' is empty.
    private static final String[] F = {
        "########",
        "########",
        "########",
        "###.....",
        "###.....",
        "#######.",
        "#######.",
        "#######.",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
    };
    /**
     * Every glyph, the hook included, must have exactly this many rows, because callers iterate
     * rows() over each of them.
     */
    private static final int ROWS = F.length;

    private static final String[] I = {
        "########",   // bold cap
        "########",
        "########",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "########",
        "########",
        "########",
    };

    private static final String[] S = {
        ".#######",
        "########",
        "###.....",
        "###.....",
        "###.....",
        "########",
        ".#######",
        ".....###",
        ".....###",
        ".....###",
        "########",
        "#######.",
    };

    private static final String[] H = {
        "###..###",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
        "########",
        "########",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
    };

    private static final String[] C = {
        ".#######",
        "########",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
        "###.....",
        "########",
        ".#######",
    };

    private static final String[] R = {
        "#######.",
        "########",
        "###..###",
        "###..###",
        "###..###",
        "########",
        "#######.",
        "###.###.",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
    };

    private static final String[] A = {
        "..####..",
        ".######.",
        "###..###",
        "###..###",
        "###..###",
        "########",
        "########",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
        "###..###",
    };

    private static final String[] T = {
        "########",   // bold top bar
        "########",
        "########",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
        "..###...",
    };

    // The fishing hook that follows the word.
    private static final String[] HOOK = {
        "...##.",
        "...##.",
        "...##.",
        "...##.",
        "...##.",
        "...##.",
        "...##.",
        "...##.",
        "#..##.",
        "##.##.",
        "##.##.",
        ".####.",
    };

    /**
     * F appears twice, so the grid array is shared; mutating it would change both letters.
     */
    private static final String[][] WORD = {F, I, S, H, C, R, A, F, T};

    /** The glyph grids of the word, in reading order. */
    public static String[][] glyphs() { return WORD; }

    /** The glyph grid of the hook. */
    public static String[] hookGlyph() { return HOOK; }

    public static int rows() { return ROWS; }
    /** Empty cells between letters. */
    public static int gapCells() { return 1; }
    /** Empty cells between the word and the hook. */
    public static int hookGapCells() { return 2; }
    /** How many leading glyphs use the ice palette. */
    public static int iceLetters() { return 4; }

    /** The four shades of the given letter: face, top rim, side band, shadow stripe. An index
     *  past the glyphs returns the hook's palette. */
    public static int[] palette(int index) {
        // Any index at or past the word's glyph count gets the hook palette, so a painter can pass
        // WORD.length for the hook.
        if (index >= WORD.length) return new int[] {HOOK_FACE, HOOK_TOP, HOOK_SIDE, HOOK_DEEP};
        // Letters below ICE_LETTERS take the ice palette and the rest stone; iceLetters() reports
        // the same 4 and must be kept in step with it.
        return index < ICE_LETTERS
            ? new int[] {ICE_FACE, ICE_TOP, ICE_SIDE, ICE_DEEP}
            : new int[] {STONE_FACE, STONE_TOP, STONE_SIDE, STONE_DEEP};
    }

    /** Total width in cells: every glyph with its trailing gap, then the hook gap and the hook. */
    public static int cells() {
        int total = 0;
        for (String[] glyph : WORD) {
            // Width comes from the first row only, so every row of a glyph must be as wide as row
            // zero.
            total += glyph[0].length() + gapCells();
        }
        // Each glyph is 8 cells plus a 1 cell gap, so nine glyphs give 81; the 2 cell hook gap and
        // 6 cell hook bring the total to 89.
        return total + hookGapCells() + HOOK[0].length();
    }

    private static final int ICE_LETTERS = 4;
    /** Ice palette for the leading letters. */
    private static final int ICE_FACE = 0xFF8FD0EE, ICE_TOP = 0xFFD9F1FC, ICE_SIDE = 0xFF3C7FA8, ICE_DEEP = 0xFF245A7C;
    /** Stone palette for the remaining letters. */
    private static final int STONE_FACE = 0xFFC9CDD0, STONE_TOP = 0xFFEFF2F4, STONE_SIDE = 0xFF8A9095, STONE_DEEP = 0xFF4E5459;
    /** Palette of the hook. */
    private static final int HOOK_FACE = 0xFFE2CB84, HOOK_TOP = 0xFFF7ECBC, HOOK_SIDE = 0xFF9A8546, HOOK_DEEP = 0xFF554A26;
    /** The word lettered on the plank. */
    private static final String TEXT = "VelvaRix";
    /** The word paints at three screen pixels per font pixel. */
    private static final float SCALE = 3.0F;
    /** Horizontal room on the plank around the word. */
    private static final int PLATE_PAD = 88;
    /** Clearance above the text inside the plank. */
    private static final int TEXT_INSET = 7;

    private static int plateWidth() {
        // Truncating after scaling drops a fractional width, which can leave the plank one pixel
        // narrower than the scaled text.
        int textWidth = (int) (OceanTheme.font().m_92895_(TEXT) * SCALE);
        int width = textWidth + PLATE_PAD;
        // Round up to an even width so the plank centres on whole pixels.
        return width + width % 2;
    }

    public static int width() { return plateWidth(); }
    /** The plank's own height. */
    public static int boardHeight() { return 38; }
    /** The plank plus the space reserved below it. */
    public static int height() { return boardHeight() + 14; }

    /**
     * Lays the wordmark on a plank with rope ends. {@code centerX} is the word's centre,
     * {@code y} the plank's top edge. The plank holds still; the letters bob and shimmer,
     * and a fish swims on either side of the word.
     */
    public static void draw(GuiGraphics graphics, int centerX, int y, float time) {
        Font font = OceanTheme.font();
        int w = (int) (font.m_92895_(TEXT) * SCALE);
        int width = plateWidth();
        int boardHeight = boardHeight();
        int plateX = centerX - width / 2;

        graphics.m_280262_();
        // The plank and its rope ends are painted in one batch.
        RenderUtil.begin();
        Matrix4f board = graphics.m_280168_().m_85850_().m_252922_();
        OceanTheme.plank(board, plateX, y, width, boardHeight, 0.1F, 1.0F);
        OceanTheme.ropeEnds(board, plateX, y, width, boardHeight, 1.0F);
        RenderUtil.end();
        PoseStack pose = graphics.m_280168_();
        // The word is centred on its own scaled width, so the plank padding splits evenly around
        // it.
        float penX = centerX - w / 2.0F;
        for (int i = 0; i < TEXT.length(); i++) {
            String ch = String.valueOf(TEXT.charAt(i));
            // Each letter bobs by whole pixels, out of phase with its neighbours.
            float bob = Math.round(Mth.m_14031_(time * 2.2F - i * 0.55F) * 2.0F);
            // The colour shimmers between pale aqua and white.
            int colour = RenderUtil.lerpColor(0xFFA6E6EE,
                0xFFFFFFFF, 0.5F + 0.5F * Mth.m_14031_(time * 1.6F + i * 0.6F));
            // Each letter gets its own push and pop so that its translate and scale never leak
            // into the next letter or into the fish.
            pose.m_85836_();
            // The pen is rounded before scaling, so every letter starts on a whole screen pixel
            // even after fractional advances.
            pose.m_252880_(Math.round(penX), Math.round(y + TEXT_INSET + bob), 0);
            pose.m_85841_(SCALE, SCALE, 1F);
            // A hard dark shadow one font pixel down and right.
            graphics.m_280056_(font, ch, 1, 1, 0xFF05080B, false);
            graphics.m_280056_(font, ch, 0, 0, colour, false);
            pose.m_85849_();
            // The advance is measured per letter and scaled, so the pen stays aligned with how the
            // scaled glyphs are actually laid out.
            penX += font.m_92895_(ch) * SCALE;
        }

        // The two fish bob in opposite directions on either side of the word.
        graphics.m_280262_();
        RenderUtil.begin();
        // The fish are centred vertically on the plank, snapped to the pixel grid.
        float fishY = RenderUtil.snap(y + boardHeight / 2f);
        float riseX = RenderUtil.snap(centerX - w / 2.0F - 20);
        // One shared bob, added to the left fish and subtracted from the right, keeps the two fish
        // exactly opposite each other.
        float bob = Math.round(Mth.m_14031_(time * 2.0F) * 2.0F);
        FishRenderer.draw(graphics, FishSpecies.CLOWNFISH, riseX, fishY + bob, 18,
            0, false, time, 0xFF2790B4, 0, 1);
        float crownX = RenderUtil.snap(centerX + w / 2.0F + 20);
        FishRenderer.draw(graphics, FishSpecies.BLUE_TANG, crownX, fishY - bob, 18,
            0, true, time + 1.5f, 0xFF2790B4, 0, 1);
        RenderUtil.end();

    }
}
