/*
 * Lists the boost kinds. Each has a string id used for storage and lookup, a default strength, a
 * hard cap on the combined bonus, and a display colour.
 */
package com.velvarix.economy;

import net.minecraft.ChatFormatting;

/**
 * Типы разгонов: id, сила по умолчанию, потолок суммарного бонуса и цвет.
 */
public enum BoostType {
    /**
     * Magnitudes are fractions. For LUCK, VALUE and TREASURE the cap is exactly three times the
     * default.
     */
    LUCK          ("luck",          0.15F, 0.45F, ChatFormatting.AQUA),
    VALUE         ("value",         0.25F, 0.75F, ChatFormatting.GOLD),
    BITE_SPEED    ("bite_speed",    0.20F, 0.50F, ChatFormatting.GREEN),
    LINE_STRENGTH ("line_strength", 0.30F, 0.80F, ChatFormatting.WHITE),
    TREASURE      ("treasure",      0.05F, 0.15F, ChatFormatting.LIGHT_PURPLE),
    TRAP_SPEED    ("trap_speed",    0.35F, 0.80F, ChatFormatting.YELLOW);

    private final String id;
    private final float defaultMagnitude;
    /** Жёсткий потолок суммарного бонуса этого типа. */
    private final float maxMagnitude;
    private final ChatFormatting color;

    BoostType(String id, float defaultMagnitude, float maxMagnitude, ChatFormatting color) {
        this.id = id;
        this.defaultMagnitude = defaultMagnitude;
        this.maxMagnitude = maxMagnitude;
        this.color = color;
    }

    public static BoostType byId(String id) {
        // A linear scan over the constants that returns null for an id no constant has;
        // Boosts.load relies on this to skip rows with unknown ids.
        for (BoostType t : values()) if (t.id.equals(id)) return t;
        return null;
    }

    public String id() { return id; }
    public float defaultMagnitude() { return defaultMagnitude; }
    public float maxMagnitude() { return maxMagnitude; }
    public ChatFormatting color() { return color; }

    /**
     * Both keys are built from the id: BITE_SPEED gives "boost.velvarix.bite_speed" and
     * "boost.velvarix.bite_speed.desc".
     */
    public String translationKey() { return "boost.velvarix." + id; }
    public String descriptionKey() { return "boost.velvarix." + id + ".desc"; }
}
