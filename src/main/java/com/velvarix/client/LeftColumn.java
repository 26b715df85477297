package com.velvarix.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The run of vertical space down the left edge of the HUD, below the guide card.
 *
 * <p>HUD elements on the left ask this class for the next free row so they stack instead of
 * overlapping, as {@link RightColumn} does for the right edge. {@link HudStack} restarts it every
 * frame.
 */
@OnlyIn(Dist.CLIENT)
public final class LeftColumn {

    /** Space between one item and the next. */
    public static final int GAP = 4;

    /**
     * Used only until the first begin call.
     */
    private static int cursor = 6;

    private LeftColumn() {}

    /** Start of a frame: the first item goes at {@code top}. */
    public static void begin(int top) {
        // Example: begin(20); reserve(10) returns 20, and the next item goes at 34.
        cursor = top;
    }

    /** Claim {@code h} pixels from the top. Returns the y this item should draw at. */
    public static int reserve(int h) {
        // A zero or negative height claims nothing and adds no gap.
        if (h <= 0) return cursor;
        int y = cursor;
        cursor += h + GAP;
        return y;
    }

    /** Where the next item would go. */
    public static int bottom() {
        return cursor;
    }
}
