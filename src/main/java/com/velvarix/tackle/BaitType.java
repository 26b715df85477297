/*
 * Gives each bait a fixed set of numbers (bite factor, luck, size bias, favoured category and
 * rarity tier) and turns them into rod effects and tooltip text. byId maps a stored id string back
 * to a constant. conditionFactor adds a multiplier based on the level's time, weather, harbour
 * zone and dimension. describe writes the tooltip lines. A null favours or tier means no
 * preference or no tier, and tier() and color() substitute COMMON and dark gray for it.
 */
package com.velvarix.tackle;

import com.velvarix.fish.Category;
import com.velvarix.fish.Rarity;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.level.Level;

/**
 * Bait loaded on a rig: bite factor, luck, size bias, the category it favours
 * and its rarity tier.
 */
public enum BaitType {
    /**
     * NONE is neutral, with bite factor 1, no luck, no size bias and neither a category nor a
     * tier.
     */
    NONE("none", 1.00F, 0.0F, 0.0F, null, null),
    WORM("worm", 0.86F, 0.01F, 0.0F, Category.FISH, Rarity.COMMON),
    BREAD("bread", 0.78F, 0.0F, -0.06F, Category.FISH, Rarity.COMMON),
    SHRIMP_BAIT("shrimp_bait", 0.80F, 0.04F, 0.05F, Category.FISH, Rarity.UNCOMMON),
    SQUID_STRIP("squid_strip", 0.90F, 0.05F, 0.12F, Category.FISH, Rarity.RARE),
    ROE("roe", 0.72F, 0.06F, -0.02F, Category.FISH, Rarity.RARE),
    GLOWWORM("glowworm", 0.68F, 0.08F, 0.08F, null, Rarity.EPIC),
    ABYSSAL_LURE("abyssal_lure", 0.62F, 0.12F, 0.20F, null, Rarity.LEGENDARY),
    CARRION("carrion", 0.84F, 0.03F, 0.04F, Category.CRUSTACEAN, Rarity.UNCOMMON),
    BLOODWORM("bloodworm", 0.80F, 0.03F, 0.03F, Category.FISH, Rarity.UNCOMMON),
    LIVEBAIT("livebait", 0.78F, 0.05F, 0.16F, Category.FISH, Rarity.RARE),
    GOLDEN_FLY("golden_fly", 0.70F, 0.09F, 0.06F, null, Rarity.EPIC),
    GLOW_SQUID("glow_squid", 0.64F, 0.11F, 0.20F, null, Rarity.LEGENDARY),
    TIDE_EMBER("tide_ember", 0.66F, 0.10F, 0.18F, null, Rarity.MYTHIC);

    private final String id;
    private final float biteFactor;
    private final float luck;
    private final float sizeBias;
    private final Category favours;
    private final Rarity tier;

    BaitType(String id, float biteFactor, float luck, float sizeBias, Category favours, Rarity tier) {
        this.id = id;
        this.biteFactor = biteFactor;
        this.luck = luck;
        this.sizeBias = sizeBias;
        this.favours = favours;
        this.tier = tier;
    }

    /** True for the baits restricted to passes. */
    public boolean passOnly() {
        // Pass-only baits are picked out by identity rather than by a field, so any new pass bait
        // has to be added to this check.
        return this == BLOODWORM || this == LIVEBAIT || this == GOLDEN_FLY || this == GLOW_SQUID;
    }

    /** Only TIDE_EMBER is mythic. */
    public boolean mythic() {
        return tier == Rarity.MYTHIC;
    }

    /**
     * This is a linear scan over values(). An id matching no constant, null included, yields NONE
     * rather than null.
     */
    public static BaitType byId(String id) {
        for (BaitType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return NONE;
    }

    public String id() {
        return id;
    }

    public float biteFactor() {
        return biteFactor;
    }

    public float luck() {
        return luck;
    }

    public float sizeBias() {
        return sizeBias;
    }

    public Category favours() {
        return favours;
    }

    public Rarity tier() {
        // Only NONE has a null tier, so it reports COMMON here, while mythic() still tests the raw
        // field.
        return tier == null ? Rarity.COMMON : tier;
    }

    public Style color() {
        return tier == null ? Style.f_131099_.m_131140_(ChatFormatting.DARK_GRAY) : tier.color();
    }

    public String translationKey() {
        return "bait.velvarix." + id;
    }

    public String traitKey() {
        return "bait.velvarix." + id + ".trait";
    }

    /**
     * Situational multiplier on the bite factor, depending on time of day,
     * weather, the harbour and the open sea.
     */
    public float conditionFactor(Level level) {
        if (level == null) {
            return 1.0F;
        }
        // Reduces the level time to a 24000-tick day. Ticks 13000 to 23000 inclusive count as
        // night, so a time of 38000 gives 14000, which is night.
        long day = level.m_46468_() % 24000L;
        boolean night = day >= 13000 && day <= 23000;
        boolean inHarbour = SpawnZone.isSpawn(level);
        // deepSea holds only when the level's key equals OpenSea.SEA.
        boolean deepSea = level.m_46472_().equals(OpenSea.SEA);
        // Each bait reacts to at most one condition, and every bait not listed stays at 1.
        // ABYSSAL_LURE and BREAD get 1.08 and 1.05 outside their setting instead of 1.
        return switch (this) {
            case GLOWWORM -> night ? 0.68F : 1.0F;
            case ABYSSAL_LURE -> deepSea ? 0.70F : 1.08F;
            case BREAD -> inHarbour ? 0.82F : 1.05F;
            case SQUID_STRIP -> deepSea ? 0.80F : 1.0F;
            // SHRIMP_BAIT and CARRION both key off the level's m_46471_ flag, with CARRION changed
            // more strongly.
            case SHRIMP_BAIT -> level.m_46471_() ? 0.92F : 1.0F;
            case CARRION -> level.m_46471_() ? 0.72F : 1.0F;
            default -> 1.0F;
        };
    }

    /** Tooltip lines describing this bait. */
    public void describe(List<Component> out) {
        // Shows the bite factor as the percentage of its inverse. WORM at 0.86 gives 1/0.86 − 1 ≈
        // 0.163, shown green as "+16%". NONE at 1.00 gives "+0%", also green.
        int bitePct = Math.round((1.0F / biteFactor - 1.0F) * 100.0F);
        out.add(Component.m_237110_("tooltip.velvarix.bait.bite", (bitePct >= 0 ? "+" : "") + bitePct + "%")
                .m_130940_(bitePct >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED));
        // The luck line appears only when luck rounds to a non-zero percent. No constant has
        // negative luck, so the "+" is fixed.
        int luckPct = Math.round(luck * 100.0F);
        if (luckPct != 0) {
            out.add(Component.m_237110_("tooltip.velvarix.bait.luck", "+" + luckPct + "%")
                    .m_130940_(ChatFormatting.AQUA));
        }
        // Size bias can be negative: BREAD's −0.06 becomes "-6%" in gray.
        int size = Math.round(sizeBias * 100.0F);
        if (size != 0) {
            out.add(Component.m_237110_("tooltip.velvarix.bait.size", (size >= 0 ? "+" : "") + size + "%")
                    .m_130940_(size >= 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        // Baits with no favoured category skip this line. The category name key is built from
        // favours.m_7912_().
        if (favours != null) {
            out.add(Component.m_237110_("tooltip.velvarix.bait.favours",
                            Component.m_237115_("category.velvarix." + favours.m_7912_()))
                    .m_130940_(ChatFormatting.YELLOW));
        }
        // The trait line is always added last, even for NONE.
        out.add(Component.m_237115_(traitKey()).m_130940_(ChatFormatting.DARK_AQUA));
    }
}
