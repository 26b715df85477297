/*
 * Builds the fixed registry of wardrobe items once, when the class is first loaded, and serves
 * lookups, per-slot lists and price averages from it. The static block fills `BY_ID` through the
 * `add`, `earned` and `trail` helpers, each fixing slot, source and prices. Only after every item
 * is in does `assignPerks` run: it measures each rarity tier's spread of pearl worth and swaps
 * each entry for a copy carrying a perk scaled to where it sits in that spread. `audit` can later
 * log the resulting per-tier ranges and flag overlaps.
 */
package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;
import com.velvarix.economy.BoostType;
import com.velvarix.fish.Rarity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every wardrobe item.
 *
 * <p>{@link #COINS_PER_PEARL} converts a coin price into a pearl price, both for
 * shop items that set no pearl price and for weighing items against each other.
 */
public final class Catalogue {
    /**
     * Insertion order is kept, so `all`, `inSlot`, `starterItems` and `audit` walk items in the
     * order the static block adds them. A second put with an existing id would replace the earlier
     * definition in its original place. Only the static initialiser writes to it.
     */
    private static final Map<String, CosmeticDef> BY_ID = new LinkedHashMap<>();

    /** How many coins one pearl is worth in the shop. */
    private static final long COINS_PER_PEARL = 167;

    // Palette shared across the hats so they read as a set.
    private static final int OILSKIN = 0xE0B23C;   // oilskin yellow
    private static final int NAVY = 0x2C3E56;      // weathered navy
    private static final int BRASS = 0xC9A227;   // tarnished brass trim
    private static final int DEEP = 0x3B1E52;
    private static final int SEAFOAM = 0x6BD1B8;

    static {
        // 850 coins and no pearl price, so `add` derives 850 / 167 = 5.09, rounded to 5 pearls.
        add("straw_hat", CosmeticSlot.HAT, Rarity.COMMON, 850, 0, CosmeticDef.Source.SHOP, Hats.straw());
        // Built inline from head pieces rather than a `Hats` helper; the `lit()` pieces are
        // flagged to glow. As an earned item it has no price and so a worth of zero, which puts
        // its perk at the top of the uncommon band.
        add("mooring_knot", CosmeticSlot.HAT, Rarity.UNCOMMON, 0, 0, CosmeticDef.Source.EARNED, List.of(
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.2f, -8.0f, -5.6f, 10.4f, 1.8f, 1.2f, 0x3A2C1E),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.2f, -8.0f, 4.4f, 10.4f, 1.8f, 1.2f, 0x3A2C1E),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.6f, -8.0f, -5.2f, 1.2f, 1.8f, 10.4f, 0x3A2C1E),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.4f, -8.0f, -5.2f, 1.2f, 1.8f, 10.4f, 0x3A2C1E),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -4.9f, -9.5f, -5.2f, 9.8f, 1.6f, 1.1f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -4.9f, -9.5f, 4.1f, 9.8f, 1.6f, 1.1f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.2f, -9.5f, -4.9f, 1.1f, 1.6f, 9.8f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.1f, -9.5f, -4.9f, 1.1f, 1.6f, 9.8f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -4.6f, -9.0f, -4.6f, 9.2f, 1.2f, 9.2f, 0x2B2118),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -3.6f, -10.6f, -1.0f, 3.0f, 1.2f, 2.0f, 0x8A7048),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 0.6f, -10.6f, -1.0f, 3.0f, 1.2f, 2.0f, 0x8A7048),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.0f, -11.4f, -3.4f, 2.0f, 1.2f, 2.8f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.0f, -11.4f, 0.6f, 2.0f, 1.2f, 2.8f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.3f, -12.0f, -1.3f, 2.6f, 1.6f, 2.6f, 0x9C8558),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.9f, -12.3f, -1.9f, 3.8f, 0.6f, 0.6f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.9f, -12.3f, 1.3f, 3.8f, 0.6f, 0.6f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -1.9f, -12.3f, -1.3f, 0.6f, 0.6f, 2.6f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 1.3f, -12.3f, -1.3f, 0.6f, 0.6f, 2.6f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -0.7f, -13.4f, -0.7f, 1.4f, 1.4f, 1.4f, 0xFFE8A0).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.3f, -9.3f, -5.3f, 10.6f, 0.5f, 0.4f, BRASS).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.3f, -9.3f, 4.9f, 10.6f, 0.5f, 0.4f, BRASS).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -5.3f, -9.3f, -5.3f, 0.4f, 0.5f, 10.6f, BRASS).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.9f, -9.3f, -5.3f, 0.4f, 0.5f, 10.6f, BRASS).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -2.2f, -8.9f, -6.0f, 4.4f, 0.9f, 0.8f, BRASS).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, -2.6f, -9.2f, -6.1f, 0.8f, 1.4f, 0.9f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 1.8f, -9.2f, -6.1f, 0.8f, 1.4f, 0.9f, 0xE0C061).lit(),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.8f, -8.2f, -1.0f, 1.0f, 3.6f, 1.0f, 0x6B5637),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.6f, -4.8f, -1.4f, 1.4f, 1.0f, 1.8f, 0x9C8558),
                new CosmeticDef.Piece(CosmeticDef.Part.HEAD, 4.7f, -4.0f, -0.9f, 0.6f, 0.9f, 0.6f, 0xB89E70)));
        // Earned with no price, so its perk lands at the top of the legendary band, level with the
        // dearest legendary item.
        add("harbourmaster_cap", CosmeticSlot.HAT, Rarity.LEGENDARY, 0, 0, CosmeticDef.Source.EARNED,
                Hats.harbourmaster());
        add("runners_cap", CosmeticSlot.HAT, Rarity.RARE, 0, 0, CosmeticDef.Source.EARNED, Hats.runner());
        add("beanie", CosmeticSlot.HAT, Rarity.COMMON, 700, 0, CosmeticDef.Source.SHOP, Hats.beanie());
        // Derived pearl price: 9500 / 167 = 56.9, rounded to 57, the cheapest rare item and so the
        // bottom of the rare band.
        add("captains_cap", CosmeticSlot.HAT, Rarity.RARE, 9500, 0, CosmeticDef.Source.SHOP, Hats.captain());
        add("sou_wester", CosmeticSlot.HAT, Rarity.UNCOMMON, 3200, 0, CosmeticDef.Source.SHOP, Hats.souWester());
        add("crown_of_tides", CosmeticSlot.HAT, Rarity.MYTHIC, 0, 1200, CosmeticDef.Source.PREMIUM,
                Hats.crownOfTides());
        add("pearl_diadem", CosmeticSlot.HAT, Rarity.EPIC, 0, 480, CosmeticDef.Source.PREMIUM, Hats.pearlDiadem());

        // The four-argument `add` makes a premium wing with no coin price, so its worth is exactly
        // the pearl price given.
        add("angel_wings", Rarity.EPIC, 640, big("big-white-wings"));
        add("raven_wings", Rarity.EPIC, 640, big("big-black-wings"));
        add("ember_wings", Rarity.LEGENDARY, 900, big("shana-wings"));
        // Going through `earned` leaves both prices at zero, so this wing takes the top of the
        // mythic band.
        earned("keeper_wings", Rarity.MYTHIC,
                WingArt.sheet("keeper-wings", 128, 128, 56, 84, 3.0f, 0.46f,
                        new WingArt.Beat(78.0f, -34.0f, 5200, 420, 6.0f, 9.0f))
                        .with(new WingArt.Overlay("keeper-wings-glow", 0xFFF0B8, 1.0f, 0.35f, 2000)).layered(4));
        add("plated_wings", Rarity.EPIC, 720,
                WingArt.sheet("metal-wings", 64, 32, 20, 29, 3.0f, 1.0f,
                        new WingArt.Beat(88.0f, -22.0f, 4000, 250, 4.0f, 6.0f)));
        add("mech_wings", Rarity.LEGENDARY, 980,
                WingArt.sheet("mech-wings", 64, 32, 27, 25, 3.0f, 1.0f,
                        new WingArt.Beat(88.0f, -22.0f, 8000, 500, 4.0f, 6.0f))
                        .with(new WingArt.Overlay("mech-wings-colour", 0x4A6EA4, 0.5f)));
        add("jet_wings", Rarity.RARE, 420,
                WingArt.sheet("small-mech-wings", 64, 32, 17, 12, 3.0f, 1.0f,
                        new WingArt.Beat(88.0f, -22.0f, 4000, 250, 4.0f, 6.0f))
                        .with(new WingArt.Overlay("small-mech-wings-colour", BRASS, 0.5f)));
        add("crystal_wings", Rarity.LEGENDARY, 1100,
                WingArt.sheet("flandre-wings", 64, 64, 20, 31, 3.0f, 0.72f,
                        new WingArt.Beat(88.0f, -18.0f, 8000, 400, 4.0f, 6.0f)).secondBand(32)
                        .with(new WingArt.Overlay("flandre-wings-glow", 0xFFFFFF, 1.0f)));
        add("moth_wings", Rarity.MYTHIC, 1600,
                WingArt.sheet("kuroyukihime-wings", 256, 64, 125, 59, 3.4f, 0.2f,
                        new WingArt.Beat(90.0f, -12.0f, 8000, 250, 0.0f, 0.0f)));

        // Every trail is premium with a pearl price only; ten are added, spread over rare to
        // mythic.
        trail("trail_bubbles", Rarity.RARE, 450);
        trail("trail_notes", Rarity.RARE, 450);
        trail("trail_snow", Rarity.RARE, 490);
        trail("trail_hearts", Rarity.EPIC, 690);
        trail("trail_flame", Rarity.EPIC, 690);
        trail("trail_petals", Rarity.EPIC, 790);
        trail("trail_stars", Rarity.LEGENDARY, 990);
        trail("trail_souls", Rarity.LEGENDARY, 990);
        trail("trail_glow", Rarity.LEGENDARY, 1190);
        trail("trail_aurora", Rarity.MYTHIC, 1990);

        // Perks are weighed against the whole tier, so they go on once every item is in.
        assignPerks();
    }

    /**
     * Holds only static state, so it is never instantiated.
     */
    private Catalogue() {
    }

    /** An earned texture wing: those are never sold, so neither price is set. */
    private static void earned(String id, Rarity rarity, WingArt art) {
        BY_ID.put(id, new CosmeticDef(id, CosmeticSlot.WINGS, rarity, 0, 0,
                CosmeticDef.Source.EARNED, List.of(), art, null));
    }

    /** A texture wing sold for pearls. */
    private static void add(String id, Rarity rarity, long pearlPrice, WingArt art) {
        BY_ID.put(id, new CosmeticDef(id, CosmeticSlot.WINGS, rarity, 0, pearlPrice,
                CosmeticDef.Source.PREMIUM, List.of(), art, null));
    }

    /** The layout shared by the large 64x32 wing sheets. */
    private static WingArt big(String sheet) {
        return WingArt.sheet(sheet, 64, 32, 17, 30, 3.0f, 1.0f,
                new WingArt.Beat(88.0f, -20.0f, 5000, 400, 4.0f, 6.0f));
    }

    /**
     * Adds a cube-built item. Prices are stored as listed here; any doubling applied when charging
     * happens in `CosmeticDef`, not in this class.
     */
    private static void add(String id, CosmeticSlot slot, Rarity rarity, long coins, long pearls,
                            CosmeticDef.Source source, List<CosmeticDef.Piece> pieces) {
        // No pearl price given for a shop item: work one out from the coins.
        long pearlPrice = pearls;
        // An explicit pearl price is kept as given, and non-shop sources or a zero coin price
        // leave it at zero. `Math.max` keeps any coin price under half a pearl from rounding down
        // to a free item: 80 coins gives 0.48, which rounds to 0 but is raised to 1.
        if (pearlPrice <= 0 && source == CosmeticDef.Source.SHOP && coins > 0) {
            pearlPrice = Math.max(1L, Math.round((double) coins / COINS_PER_PEARL));
        }
        BY_ID.put(id, new CosmeticDef(id, slot, rarity, coins, pearlPrice, source, pieces, null, null));
    }

    /** A trail is not textured, so it goes in as a plain premium item. */
    private static void trail(String id, Rarity rarity, long pearlPrice) {
        BY_ID.put(id, new CosmeticDef(id, CosmeticSlot.TRAIL, rarity, 0, pearlPrice,
                CosmeticDef.Source.PREMIUM, List.of(), null, null));
    }

    /**
     * Runs in two passes because each item's perk depends on the lowest and highest worth across
     * its whole tier, which is only known once every item has been seen.
     */
    private static void assignPerks() {
        // The lowest and highest worth within each rarity tier.
        Map<Rarity, long[]> range = new EnumMap<>(Rarity.class);
        for (CosmeticDef def : BY_ID.values()) {
            long worth = def.worth(COINS_PER_PEARL);
            // Unpriced items such as earned ones are left out so their zero does not drag a tier's
            // minimum down.
            if (worth <= 0) continue;
            // The first priced item in a tier seeds both ends of the span with its own worth.
            long[] span = range.computeIfAbsent(def.rarity(), r -> new long[]{worth, worth});
            span[0] = Math.min(span[0], worth);
            span[1] = Math.max(span[1], worth);
        }

        // Walks a copy of the entries while replacing each definition.
        for (Map.Entry<String, CosmeticDef> entry : new ArrayList<>(BY_ID.entrySet())) {
            CosmeticDef def = entry.getValue();
            long[] span = range.get(def.rarity());
            // An unpriced item has no place in the span, so the same condition sends it to
            // position 1.0. For rare: captains_cap (57) sits at 0, jet_wings (420) at (420 - 57) /
            // (490 - 57) = 0.84.
            long worth = def.worth(COINS_PER_PEARL);
            // A tier whose items all price the same gives position nowhere to go, so it takes the top of the band rather than dividing by zero.
            float position = (worth <= 0 || span == null || span[1] <= span[0])
                    ? 1.0f
                    : (float) (worth - span[0]) / (span[1] - span[0]);
            // Only the value changes, so each id keeps its place in the iteration order.
            entry.setValue(def.withPerk(perkFor(def.rarity(), def.slot(), position)));
        }
    }

    // Hats feed luck; every other slot feeds line strength.
    private static CosmeticDef.Perk perkFor(Rarity rarity, CosmeticSlot slot, float position) {
        // `TRAIL` reaches the default arm, so it feeds line strength just as wings do.
        BoostType type = switch (slot) {
            case HAT -> BoostType.LUCK;
            case WINGS -> BoostType.LINE_STRENGTH;
            default -> BoostType.LINE_STRENGTH;
        };

        // Linear interpolation inside the tier's band: jet_wings at position 0.84 in rare gets
        // 0.15 + 0.05 × 0.84 ≈ 0.192 of the boost's default magnitude.
        float band = perkCeiling(rarity) - perkFloor(rarity);
        // Clamping keeps any position outside 0 to 1 from pushing a share beyond its tier's band.
        float share = perkFloor(rarity) + band * Math.max(0.0f, Math.min(1.0f, position));

        float magnitude = type.defaultMagnitude() * share;
        // Round to three decimals.
        magnitude = Math.round(magnitude * 1000) / 1000.0f;
        return new CosmeticDef.Perk(type, magnitude);
    }

    /**
     * The switch has no default, so it compiles only while these six cases cover every `Rarity`
     * constant; a new rarity needs a case here and in `perkCeiling`. Each floor sits above the
     * previous tier's ceiling (0.09 < 0.10, 0.14 < 0.15 and so on), which keeps the bands apart.
     */
    private static float perkFloor(Rarity rarity) {
        return switch (rarity) {
            case COMMON -> 0.06f;
            case UNCOMMON -> 0.10f;
            case RARE -> 0.15f;
            case EPIC -> 0.22f;
            case LEGENDARY -> 0.29f;
            case MYTHIC -> 0.36f;
        };
    }

    private static float perkCeiling(Rarity rarity) {
        return switch (rarity) {
            case COMMON -> 0.09f;
            case UNCOMMON -> 0.14f;
            case RARE -> 0.20f;
            case EPIC -> 0.27f;
            case LEGENDARY -> 0.34f;
            case MYTHIC -> 0.42f;
        };
    }

    /**
     * A null or unknown id both give null, so callers must check the result.
     */
    public static CosmeticDef get(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * The average worth in pearls of a tier's purchasable items that carry a
     * price, or zero when there are none.
     */
    public static long averageWorth(Rarity rarity) {
        long total = 0;
        int counted = 0;
        for (CosmeticDef def : BY_ID.values()) {
            // Earned and starter items are skipped even if they carry a price.
            if (def.rarity() != rarity || !def.purchasable()) continue;
            long worth = def.worth(COINS_PER_PEARL);
            if (worth <= 0) continue;
            total += worth;
            counted++;
        }
        // Integer division rounds down: the seven purchasable epic items total 4650 pearls, giving
        // 664 rather than 664.3.
        return counted == 0 ? 0 : total / counted;
    }

    /**
     * The map's own values view, not a copy, in registry order.
     */
    public static Collection<CosmeticDef> all() {
        return BY_ID.values();
    }

    /**
     * Logs the perk range of each tier, and warns about items without a perk
     * and about tiers whose ranges overlap.
     */
    public static void audit() {
        // Each tier's perks should sit wholly above those of the tier before it.
        EnumMap<Rarity, float[]> seen = new EnumMap<>(Rarity.class);
        for (CosmeticDef def : BY_ID.values()) {
            // Logged and skipped so one missing perk does not stop the rest of the audit.
            if (def.perk() == null) {
                VelvaRix.LOGGER.error(
                        "[VelvaRix] cosmetic {} has no perk: assignPerks did not reach it", def.id());
                continue;
            }

            // Share of the boost's default magnitude that the item feeds.
            float share = def.perk().magnitude() / def.perk().type().defaultMagnitude();
            // As in `assignPerks`, the first item seen seeds both ends of its tier's span.
            float[] span = seen.computeIfAbsent(def.rarity(), r -> new float[]{share, share});
            span[0] = Math.min(span[0], share);
            span[1] = Math.max(span[1], share);
        }

        // Tiers are visited in `Rarity` declaration order, and `previous` moves only past tiers
        // that have items, so an empty tier does not break the comparison between its neighbours.
        Rarity previous = null;
        for (Rarity rarity : Rarity.values()) {
            float[] span = seen.get(rarity);
            if (span == null) continue;

            VelvaRix.LOGGER.info(
                    "[VelvaRix] cosmetic perks, {}: {}% to {}% of the boost they feed",
                    rarity.m_7912_(),
                    Math.round(span[0] * 100), Math.round(span[1] * 100));

            // A warning fires only when the lower tier's highest share is strictly above this
            // tier's lowest; meeting at the same value passes.
            if (previous != null && seen.get(previous)[1] > span[0]) {
                VelvaRix.LOGGER.warn(
                        "[VelvaRix] {} tops out above where {} starts: price has overtaken"
                                + " rarity and the tier colours no longer rank anything",
                        previous.m_7912_(), rarity.m_7912_());
            }
            previous = rarity;
        }
    }

    /**
     * A fresh list on each call, in registry order, so callers may change it freely.
     */
    public static List<CosmeticDef> inSlot(CosmeticSlot slot) {
        List<CosmeticDef> out = new ArrayList<>();
        for (CosmeticDef def : BY_ID.values()) if (def.slot() == slot) out.add(def);
        return out;
    }

    /** The ids of every item whose source is {@link CosmeticDef.Source#STARTER}. */
    public static List<String> starterItems() {
        // Ids come out in registry order in a new list.
        List<String> out = new ArrayList<>();
        for (CosmeticDef def : BY_ID.values()) if (def.source() == CosmeticDef.Source.STARTER) out.add(def.id());
        return out;
    }
}
