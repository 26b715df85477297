/*
 * Lists lines with a strength multiplier, a tension-buildup multiplier, stealth and rarity tier.
 * Down the list strength rises while the tension factor falls. byId restores a constant from its
 * stored id, falling back to NONE, and tier() and color() cover NONE's null tier with COMMON and
 * dark gray.
 */
package com.velvarix.tackle;

import com.velvarix.fish.Rarity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

/** The rig's line: strength, tension buildup and stealth. */
public enum LineType {
    /**
     * NONE is neutral, with strength and tension factor 1, stealth 0 and no tier.
     */
    NONE("none", 1.0F, 1.0F, 0.0F, null),
    MONOFILAMENT("monofilament", 1.25F, 0.96F, 0.0F, Rarity.COMMON),
    /**
     * Negative stealth makes (1 − stealth) exceed 1: BRAIDED's −0.05 multiplies the bite factor by
     * 1.05.
     */
    BRAIDED("braided", 1.85F, 0.90F, -0.05F, Rarity.RARE),
    FLUOROCARBON("fluorocarbon", 1.55F, 0.93F, 0.12F, Rarity.UNCOMMON),
    WIRE_LEADER("wire_leader", 2.40F, 0.86F, -0.12F, Rarity.EPIC),
    ABYSSAL_SILK("abyssal_silk", 3.30F, 0.74F, 0.18F, Rarity.LEGENDARY),
    KRAKEN_SINEW("kraken_sinew", 3.70F, 0.70F, 0.20F, Rarity.MYTHIC);

    private final String id;
    private final float strength;
    private final float tensionFactor;
    private final float stealth;
    private final Rarity tier;

    LineType(String id, float strength, float tensionFactor, float stealth, Rarity tier) {
        this.id = id;
        this.strength = strength;
        this.tensionFactor = tensionFactor;
        this.stealth = stealth;
        this.tier = tier;
    }

    public static LineType byId(String id) {
        for (LineType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return NONE;
    }

    public String id() {
        return id;
    }

    /** Mythic lines never wear. */
    public boolean mythic() {
        // KRAKEN_SINEW is the only line with the MYTHIC tier.
        return tier == Rarity.MYTHIC;
    }

    /** Multiplies the rod's line strength. */
    public float strength() {
        // In RodStats a rank-1 rod's base of 6.0 times MONOFILAMENT's 1.25 gives 7.5 before
        // sharpening.
        return strength;
    }

    /** Multiplies tension buildup. */
    public float tensionFactor() {
        // MONOFILAMENT's 0.96 lowers tension buildup by 4%, and KRAKEN_SINEW's 0.70 lowers it by
        // 30%.
        return tensionFactor;
    }

    /** Scales the bite factor by (1 - stealth). */
    public float stealth() {
        // FLUOROCARBON's 0.12 multiplies the bite factor by 0.88.
        return stealth;
    }

    public Rarity tier() {
        return tier == null ? Rarity.COMMON : tier;
    }

    public Style color() {
        return tier == null ? Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY) : tier.color();
    }

    public String translationKey() {
        return "line.velvarix." + id;
    }
}
