/*
 * Lists the facial hair styles, each carrying a lower-case name used for lookup and for its lang
 * key. `byName` turns a stored name back into a style, and `boxes` gives the cuboids to draw for a
 * style as rows of position and size. `NONE` serves both as the empty style and as the fallback
 * for names that match nothing.
 */
package com.velvarix.cosmetic;

import net.minecraft.util.StringRepresentable;

/**
 * Facial hair styles, each drawn as a few cubes over the face.
 *
 * <p>Optional: {@link #NONE} keeps the face clean.
 */
public enum FacialHair implements StringRepresentable {
    NONE("none"),
    STUBBLE("stubble"),
    MOUSTACHE("moustache"),
    HANDLEBAR("handlebar"),
    GOATEE("goatee"),
    FULL_BEARD("full_beard"),
    SKIPPER("skipper"),
    MUTTONCHOPS("muttonchops");

    private final String name;

    FacialHair(String name) {
        this.name = name;
    }

    /**
     * A null or unrecognised name falls through to `NONE` instead of failing, because `equals` on
     * a non-null name returns false for null.
     */
    public static FacialHair byName(String name) {
        for (FacialHair style : values()) {
            if (style.name.equals(name)) return style;
        }
        return NONE;
    }

    public String m_7912_() {
        return name;
    }

    public String translationKey() {
        return "facial.velvarix." + name;
    }

    /**
     * The style's cubes as {x, y, z, w, h, d} in the head's model units,
     * face towards -z.
     */
    public float[][] boxes() {
        // Each call builds new arrays, so a caller that changes them does not affect later calls.
        // The switch covers all eight styles, so a new constant needs a case here before it will
        // compile.
        return switch (this) {
            // An empty array, so a caller looping over the boxes draws nothing.
            case NONE -> new float[0][];
            case STUBBLE -> new float[][]{
                    {-3.0f, -3.4f, -4.25f, 6.0f, 2.6f, 0.3f}
            };
            case MOUSTACHE -> new float[][]{
                    {-2.4f, -3.6f, -4.3f, 4.8f, 1.2f, 0.4f}
            };
            // The moustache box plus two 1.4-wide ends, from -3.8 to -2.4 and from 2.4 to 3.8,
            // that meet its edges and sit 0.6 further toward negative y.
            case HANDLEBAR -> new float[][]{
                    {-2.4f, -3.6f, -4.3f, 4.8f, 1.2f, 0.4f},
                    {-3.8f, -4.2f, -4.3f, 1.4f, 1.2f, 0.4f},
                    {2.4f, -4.2f, -4.3f, 1.4f, 1.2f, 0.4f}
            };
            case GOATEE -> new float[][]{
                    {-2.0f, -3.6f, -4.3f, 4.0f, 1.0f, 0.4f},
                    {-1.4f, -2.2f, -4.3f, 2.8f, 2.4f, 0.5f}
            };
            // The two side boxes mirror each other across x = 0, from -4.25 to -3.75 and from 3.75
            // to 4.25, each 8 deep along z.
            case FULL_BEARD -> new float[][]{
                    {-2.4f, -3.6f, -4.3f, 4.8f, 1.2f, 0.4f},
                    {-3.4f, -2.6f, -4.3f, 6.8f, 3.0f, 0.6f},
                    {-4.25f, -4.4f, -4.2f, 0.5f, 4.0f, 8.0f},
                    {3.75f, -4.4f, -4.2f, 0.5f, 4.0f, 8.0f}
            };
            case SKIPPER -> new float[][]{
                    {-3.4f, -2.8f, -4.35f, 6.8f, 3.2f, 0.7f},
                    {-4.3f, -4.0f, -4.2f, 0.6f, 3.6f, 8.0f},
                    {3.7f, -4.0f, -4.2f, 0.6f, 3.6f, 8.0f},
                    {-2.6f, -0.6f, -4.4f, 5.2f, 1.6f, 0.8f}
            };
            // Two mirrored side boxes only, from -4.3 to -3.7 and from 3.7 to 4.3, with nothing
            // across the front of the face.
            case MUTTONCHOPS -> new float[][]{
                    {-4.3f, -5.4f, -4.0f, 0.6f, 4.4f, 6.0f},
                    {3.7f, -5.4f, -4.0f, 0.6f, 4.4f, 6.0f}
            };
        };
    }
}
