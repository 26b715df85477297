/*
 * Lists the hair styles, each with a name that m_7912_ returns and byName reads back, a
 * translation key, and box geometry. byName falls back to SHORT, so an unknown or null name still
 * gets hair. boxes gives one six-float row per box.
 */
package com.velvarix.cosmetic;

import net.minecraft.util.StringRepresentable;

/** Hair worn over the head. */
public enum HairStyle implements StringRepresentable {
    BALD("bald"),
    SHORT("short"),
    CROPPED("cropped"),
    MESSY("messy"),
    LONG("long"),
    PONYTAIL("ponytail"),
    BUN("bun"),
    MOHAWK("mohawk"),
    CURLY("curly"),
    BRAIDS("braids");

    private final String name;

    HairStyle(String name) { this.name = name; }

    public static HairStyle byName(String name) {
        for (HairStyle style : values()) {
            if (style.name.equals(name)) return style;
        }
        return SHORT;
    }

    @Override
    public String m_7912_() { return name; }

    public String translationKey() { return "hair.velvarix." + name; }

    /** Boxes making up this style's hair geometry; empty for BALD. */
    public float[][] boxes() {
        // The switch expression must cover every constant, so adding a style without a case here
        // fails to compile, and each call allocates fresh arrays, so a caller can change its copy
        // freely.
        return switch (this) {
            case BALD -> new float[][]{};
            // In each row the first value plus the fourth gives the opposite edge, e.g. -4.2 + 8.4
            // = 4.2, so this box is centred on zero along that axis, and the second and fifth pair
            // the same way, -8.2 + 2.4 = -5.8.
            case SHORT -> new float[][]{{-4.2f, -8.2f, -4.2f, 8.4f, 2.4f, 8.4f}};
            case CROPPED -> new float[][]{
                    {-4.2f, -8.2f, -4.2f, 8.4f, 1.6f, 8.4f},
                    {-4.3f, -6.6f, -4.3f, 8.6f, 1.0f, 1.0f}};
            case MESSY -> new float[][]{
                    {-4.3f, -8.3f, -4.3f, 8.6f, 2.2f, 8.6f},
                    {-2.5f, -9.2f, -3.0f, 2.0f, 1.2f, 2.0f},
                    {1.0f, -9.0f, -1.0f, 1.8f, 1.0f, 2.4f}};
            case LONG -> new float[][]{
                    {-4.2f, -8.2f, -4.2f, 8.4f, 2.4f, 8.4f},
                    {-4.4f, -6.0f, 3.2f, 8.8f, 7.0f, 1.4f},
                    {-4.4f, -6.0f, -4.4f, 1.2f, 5.0f, 8.0f},
                    {3.2f, -6.0f, -4.4f, 1.2f, 5.0f, 8.0f}};
            case PONYTAIL -> new float[][]{
                    {-4.2f, -8.2f, -4.2f, 8.4f, 2.2f, 8.4f},
                    {-1.2f, -6.5f, 4.0f, 2.4f, 2.0f, 1.6f},
                    {-1.0f, -5.0f, 4.4f, 2.0f, 6.0f, 2.0f}};
            case BUN -> new float[][]{
                    {-4.2f, -8.2f, -4.2f, 8.4f, 2.2f, 8.4f},
                    {-2.0f, -10.4f, -1.0f, 4.0f, 2.4f, 4.0f}};
            // Unlike the other styles, the first row here is the tall narrow ridge, and the
            // full-head layer comes second and is only 0.8 thick.
            case MOHAWK -> new float[][]{
                    {-1.2f, -10.0f, -4.2f, 2.4f, 2.4f, 8.4f},
                    {-4.2f, -8.2f, -4.2f, 8.4f, 0.8f, 8.4f}};
            case CURLY -> new float[][]{
                    {-4.6f, -8.4f, -4.6f, 9.2f, 3.0f, 9.2f},
                    {-5.0f, -6.4f, -3.0f, 1.2f, 2.4f, 6.0f},
                    {3.8f, -6.4f, -3.0f, 1.2f, 2.4f, 6.0f}};
            case BRAIDS -> new float[][]{
                    {-4.2f, -8.2f, -4.2f, 8.4f, 2.2f, 8.4f},
                    {-4.6f, -6.2f, 1.0f, 1.6f, 8.0f, 1.6f},
                    {3.0f, -6.2f, 1.0f, 1.6f, 8.0f, 1.6f}};
        };
    }
}
