package com.velvarix.cosmetic;

import com.velvarix.economy.BoostType;
import com.velvarix.fish.Rarity;

import java.util.List;

/**
 * What a cosmetic is, as data: its slot, rarity, prices and source, the cubes
 * it is drawn with or the wing art it uses, and the perk it grants.
 */
public record CosmeticDef(
        String id,
        CosmeticSlot slot,
        Rarity rarity,
        long coinPrice,
        long premiumPrice,
        Source source,
        List<Piece> pieces,
        WingArt art,
        Perk perk
) {
    /** The boost a worn cosmetic feeds, and by how much. */
    public record Perk(BoostType type, float magnitude) {
    }

    public CosmeticDef(String id, CosmeticSlot slot, Rarity rarity, long coinPrice, long premiumPrice,
                       Source source, List<Piece> pieces) {
        this(id, slot, rarity, coinPrice, premiumPrice, source, pieces, null, null);
    }

    public CosmeticDef(String id, CosmeticSlot slot, Rarity rarity, long coinPrice, long premiumPrice,
                       Source source, List<Piece> pieces, Perk perk) {
        this(id, slot, rarity, coinPrice, premiumPrice, source, pieces, null, perk);
    }

    /** The coin price as charged: twice the listed one. */
    public long coinPrice() {
        // Inside the record, the field still holds the listed price. Only this accessor doubles
        // it. For example, a listed 850 is charged as 1700.
        return coinPrice * 2;
    }

    /** The pearl price as charged: twice the listed one. */
    public long premiumPrice() {
        return premiumPrice * 2;
    }

    public enum Source {
        /** Bought with coins. */
        SHOP,
        /** Bought with pearls. */
        PREMIUM,
        /** Cannot be bought at all; granted some other way. */
        EARNED,
        /** Part of the starting kit. */
        STARTER
    }

    /** A cosmetic is shop stock only when it may actually be purchased. */
    public boolean purchasable() {
        return source == Source.SHOP || source == Source.PREMIUM;
    }

    public String translationKey() {
        return "cosmetic.velvarix." + id;
    }

    public String descriptionKey() {
        return "cosmetic.velvarix." + id + ".desc";
    }

    public CosmeticDef withPerk(Perk perk) {
        // Passes the raw fields rather than the accessors, so the doubling is not applied twice.
        return new CosmeticDef(id, slot, rarity, coinPrice, premiumPrice, source, pieces, art, perk);
    }

    /**
     * What the thing is worth, in pearls: its listed pearl price, else its listed
     * coin price converted at the given rate, else zero.
     */
    public long worth(long coinsPerPearl) {
        // Reads the listed fields, not the doubled accessors, so worth stays on the same scale
        // that Catalogue used when it derived pearl prices.
        if (premiumPrice > 0) return premiumPrice;
        // The conversion floors at one pearl, so any coin-priced item is worth at least 1.
        if (coinPrice > 0) return Math.max(1L, Math.round((double) coinPrice / coinsPerPearl));
        return 0;
    }

    /** A textured cosmetic draws its wing art as a sprite sheet rather than cubes. */
    public boolean textured() {
        // When art is set, the item is drawn from the sprite sheet. Wing and trail items are
        // registered with an empty pieces list.
        return art != null;
    }

    public static enum Part {
        HEAD, BODY, LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG
    }

    /**
     * How a piece follows the body: where the hinge it swings from sits, and how
     * much of the body's swing it takes. {@link #FIXED} does not swing at all.
     */
    public enum Hang {
        FIXED(0f, 0f),
        SHOULDERS(0f, 1f),
        WAIST(10f, 0.5f);

        /** Where the swing centres. */
        public final float hinge;
        /** Fraction of the body's own swing the piece takes. */
        public final float amount;

        /**
         * The hinge is in the player model's units. An amount of 0 holds still, and 1 follows the
         * full swing.
         */
        Hang(float hinge, float amount) {
            this.hinge = hinge;
            this.amount = amount;
        }
    }

    /** One cuboid, offset and sized in the player model's units. */
    public record Piece(Part part, float x, float y, float z, float w, float h, float d, int color, Hang hang, boolean glow) {
        /** A piece that holds still. */
        public Piece(Part part, float x, float y, float z, float w, float h, float d, int color) {
            // Defaults to FIXED and not glowing.
            this(part, x, y, z, w, h, d, color, Hang.FIXED, false);
        }

        /** A piece that hangs from the body. */
        public Piece(Part part, float x, float y, float z, float w, float h, float d, int color, Hang hang) {
            this(part, x, y, z, w, h, d, color, hang, false);
        }

        /** The same piece, drawn glowing. */
        public Piece lit() {
            return new Piece(part, x, y, z, w, h, d, color, hang, true);
        }
    }
}
