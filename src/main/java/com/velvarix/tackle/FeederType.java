/*
 * Lists feeders, each with a bite-factor multiplier, a chum level and a rarity tier. byId turns
 * stored ids back into constants, falling back to NONE. tier() and color() give COMMON and dark
 * gray for the untiered NONE.
 */
package com.velvarix.tackle;

import com.velvarix.fish.Rarity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

/** Feeder attached to a rig: bite factor, chum level and rarity tier. */
public enum FeederType {
    /**
     * NONE is neutral, with factor 1, chum 0 and no tier.
     */
    NONE("none", 1.00F, 0, null),
    MESH("mesh", 0.95F, 1, Rarity.UNCOMMON),
    CAGE("cage", 0.91F, 2, Rarity.RARE),
    /**
     * Down the list the bite factor falls while chum rises. METHOD and SPRING share chum 3 and
     * differ only in factor.
     */
    METHOD("method", 0.86F, 3, Rarity.EPIC),
    SPRING("spring", 0.84F, 3, Rarity.EPIC),
    ROCKET("rocket", 0.80F, 4, Rarity.LEGENDARY);

    private final String id;
    private final float biteFactor;
    private final int chum;
    private final Rarity tier;

    FeederType(String id, float biteFactor, int chum, Rarity tier) {
        this.id = id;
        this.biteFactor = biteFactor;
        this.chum = chum;
        this.tier = tier;
    }

    /**
     * An unknown or null id yields NONE, never null.
     */
    public static FeederType byId(String id) {
        for (FeederType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return NONE;
    }

    public String id() {
        return id;
    }

    /** Multiplier on the rod's bite factor. */
    public float biteFactor() {
        return biteFactor;
    }

    public int chum() {
        return chum;
    }

    public Rarity tier() {
        // NONE reports COMMON here, although its raw tier is null.
        return tier == null ? Rarity.COMMON : tier;
    }

    public Style color() {
        return tier == null ? Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY) : tier.color();
    }

    public String translationKey() {
        return "feeder.velvarix." + id;
    }
}
