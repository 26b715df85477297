/*
 * Lists hooks with the figures a rig reads from them: hold, catch-window multiplier, quality
 * shift, big-fish bias, bait capacity, spare and rarity tier. byId restores a constant from its
 * stored id, falling back to NONE. tier() and color() give COMMON and dark gray when the tier is
 * null. Rig takes its bait capacity from the fitted hook, so the hook decides how much bait a rod
 * can carry.
 */
package com.velvarix.tackle;

import com.velvarix.fish.Rarity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Style;

/** Hook fitted to a rig: hold, catch window, quality, size bias and bait capacity. */
public enum HookType {
    /**
     * NONE differs from PLAIN by its bait capacity of 0 and its missing tier, so a rig without a
     * hook holds no bait.
     */
    NONE("none", 1.0F, 1.0F, 0, 0.0F, 0, 0, null),
    PLAIN("plain", 1.00F, 1.00F, 0, 0.00F, 6, 0, Rarity.COMMON),
    /**
     * A window factor below 1 narrows the catch window: TREBLE's 0.88 cuts it by 12%, while
     * CIRCLE's 1.12 widens it by 12% at a small size-bias cost.
     */
    BARBED("barbed", 1.55F, 0.94F, -3, 0.00F, 8, 1, Rarity.RARE),
    CIRCLE("circle", 1.30F, 1.12F, 6, -0.04F, 7, 1, Rarity.UNCOMMON),
    TREBLE("treble", 1.80F, 0.88F, -8, 0.05F, 12, 2, Rarity.EPIC),
    LEVIATHAN_GAFF("leviathan_gaff", 2.30F, 0.96F, 4, 0.14F, 18, 3, Rarity.LEGENDARY),
    ABYSS_CROWN("abyss_crown", 2.60F, 1.02F, 8, 0.16F, 24, 3, Rarity.MYTHIC);

    private final String id;
    private final float hold;
    private final float windowFactor;
    private final int qualityBonus;
    private final float bigFishBias;
    /** Bait the rig can hold with this hook. */
    private final int baitCapacity;
    private final int spare;
    private final Rarity tier;

    HookType(String id, float hold, float windowFactor, int qualityBonus, float bigFishBias, int baitCapacity,
            int spare, Rarity tier) {
        this.id = id;
        this.hold = hold;
        this.windowFactor = windowFactor;
        this.qualityBonus = qualityBonus;
        this.bigFishBias = bigFishBias;
        this.baitCapacity = baitCapacity;
        this.spare = spare;
        this.tier = tier;
    }

    /** Mythic hooks never wear. */
    public boolean mythic() {
        // ABYSS_CROWN is the only hook with the MYTHIC tier.
        return tier == Rarity.MYTHIC;
    }

    public int baitCapacity() {
        return baitCapacity;
    }

    public int spare() {
        return spare;
    }

    /**
     * An unknown or null id yields NONE rather than null.
     */
    public static HookType byId(String id) {
        for (HookType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return NONE;
    }

    public String id() {
        return id;
    }

    /** Divides the escape chance under overstrain. */
    public float hold() {
        // RodStats divides escape risk by max(1, hold), so NONE and PLAIN at 1.0 give no
        // reduction. BARBED at 1.55 turns a risk of 0.31 into 0.2.
        return hold;
    }

    /** Multiplier for the catch window. */
    public float windowFactor() {
        return windowFactor;
    }

    /** Catch quality shift. */
    public int qualityBonus() {
        return qualityBonus;
    }

    public float bigFishBias() {
        return bigFishBias;
    }

    public Rarity tier() {
        // NONE reports COMMON here, while mythic() reads the raw null tier.
        return tier == null ? Rarity.COMMON : tier;
    }

    public Style color() {
        return tier == null ? Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY) : tier.color();
    }

    public String translationKey() {
        return "hook.velvarix." + id;
    }
}
