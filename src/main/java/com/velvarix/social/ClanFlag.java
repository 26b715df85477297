package com.velvarix.social;

import java.util.Arrays;

/**
 * A clan flag: {@value #W} by {@value #H} pixels, each a 4-bit index into
 * {@link #PALETTE}, packed two to a byte (the even pixel of a pair in the low
 * nibble), row by row from the top left. A flag is valid when it has exactly
 * {@link #BYTES} bytes; every nibble is a palette colour.
 */
public final class ClanFlag {

    public static final int W = 24;
    public static final int H = 16;
    public static final int BYTES = W * H / 2;

    /** The sixteen dye colours as RGB, in dye order (white, orange, ..., red, black). */
    public static final int[] PALETTE = {
            0xF9FFFE, 0xF9801D, 0xC74EBD, 0x3AB3DA,
            0xFED83D, 0x80C71F, 0xF38BAA, 0x474F52,
            0x9D9D97, 0x169C9C, 0x8932B8, 0x3C44AA,
            0x835432, 0x5E7C16, 0xB02E26, 0x1D1D21};

    /** Two-colour layouts {@link #pattern} can lay over the whole flag. */
    public static final String[] PATTERNS = {
            "halves", "stripes", "cross", "saltire", "quarters", "border", "diagonal", "chevron"};

    /** Marks {@link #emblem} can put in the middle, as 8x8 masks ('#' is painted). */
    public static final String[] EMBLEMS = {"anchor", "fish", "star", "wave"};

    private static final String[][] EMBLEM_ART = {
            {"...##...",
             "..#..#..",
             "...##...",
             "...##...",
             "#..##..#",
             "##.##.##",
             ".######.",
             "...##..."},
            {"........",
             "#...###.",
             "##.#####",
             ".#####.#",
             ".#######",
             "##.#####",
             "#...###.",
             "........"},
            {"...##...",
             "...##...",
             "########",
             ".######.",
             "..####..",
             ".##..##.",
             ".#....#.",
             "........"},
            {"........",
             "..##....",
             ".#..#..#",
             "#....##.",
             "..##....",
             ".#..#..#",
             "#....##.",
             "........"}};

    private ClanFlag() {}

    public static boolean valid(byte[] flag) {
        return flag != null && flag.length == BYTES;
    }

    /** A flag of one colour. */
    public static byte[] blank(int colour) {
        int c = colour & 0xF;
        byte[] flag = new byte[BYTES];
        Arrays.fill(flag, (byte) (c | c << 4));
        return flag;
    }

    /** The palette index at (x, y). */
    public static int get(byte[] flag, int x, int y) {
        int i = y * W + x;
        int b = flag[i >> 1] & 0xFF;
        return (i & 1) == 0 ? b & 0xF : b >> 4;
    }

    /** Paints (x, y) with palette index {@code colour}; points off the flag are ignored. */
    public static void set(byte[] flag, int x, int y, int colour) {
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        int i = y * W + x;
        int b = flag[i >> 1] & 0xFF;
        int c = colour & 0xF;
        flag[i >> 1] = (byte) ((i & 1) == 0 ? (b & 0xF0) | c : (b & 0x0F) | c << 4);
    }

    /** Lays pattern {@code index} over the whole flag in the two colours. */
    public static void pattern(byte[] flag, int index, int primary, int secondary) {
        String kind = PATTERNS[Math.floorMod(index, PATTERNS.length)];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                boolean on = switch (kind) {
                    case "halves" -> y < H / 2;
                    case "stripes" -> (y / 4) % 2 == 0;
                    case "cross" -> Math.abs(2 * x + 1 - W) <= 4 || Math.abs(2 * y + 1 - H) <= 4;
                    // x runs 1.5 times as far as y, so the bands meet the corners.
                    case "saltire" -> Math.abs(2 * x - 3 * y) <= 3 || Math.abs(2 * x - 3 * (H - 1 - y)) <= 3;
                    case "quarters" -> (x < W / 2) == (y < H / 2);
                    case "border" -> x < 2 || y < 2 || x >= W - 2 || y >= H - 2;
                    case "diagonal" -> 2 * x < 3 * (H - y);
                    // A point coming in from the hoist, reaching to the middle.
                    default -> 2 * x <= W - Math.abs(2 * y + 1 - H) * W / H;
                };
                set(flag, x, y, on ? primary : secondary);
            }
        }
    }

    /** Paints emblem {@code index} in the middle of the flag, leaving the rest as it is. */
    public static void emblem(byte[] flag, int index, int colour) {
        String[] art = EMBLEM_ART[Math.floorMod(index, EMBLEM_ART.length)];
        int x0 = (W - 8) / 2;
        int y0 = (H - 8) / 2;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                if (art[y].charAt(x) == '#') set(flag, x0 + x, y0 + y, colour);
            }
        }
    }
}
