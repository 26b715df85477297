package com.velvarix.saga;

import com.velvarix.VelvaRix;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Prices;

import net.minecraft.resources.ResourceLocation;

/**
 * The story chapters, in order.
 *
 * <p>Each chapter has one {@link Objective}, a target read against the
 * player's live {@link PlayerProgress}, and a coin reward that is scaled by
 * {@link Prices} when it is paid.
 */
public enum Chapter {
    /**
     * Chapter order is the save format: progress is stored as an ordinal, so adding or moving a
     * constant shifts every saved index unless migrateOldIndex maps it.
     */
    CASTAWAY("castaway", Objective.COINS_EARNED, 1, 0),
    EMPTY_HOUSES("empty_houses", Objective.CATCHES, 10, 250),
    SOMETHING_IN_THE_SURF("something_in_the_surf", Objective.TIDESPAWN_KILLS, 1, 400),
    IRON_AND_OILCLOTH("iron_and_oilcloth", Objective.GEAR_RANK, 1, 600),
    THE_NEAREST_HARBOUR("the_nearest_harbour", Objective.ISLES_FREED, 1, 1500),
    THE_KEEPERS_KEY("the_keepers_key", Objective.RELICS, 1, 1200),
    WHAT_THE_LEDGER_SAID("what_the_ledger_said", Objective.ISLES_FREED, 2, 2500),
    THE_CHAIN("the_chain", Objective.ISLES_FREED, 4, 6000),
    WHO_LIT_THE_FIRES("who_lit_the_fires", Objective.RELICS, 12, 8000),
    /**
     * A ZONE_FREED target is given as 0 here and read as 1 by target(); the zone id is what the
     * chapter actually checks.
     */
    THE_SIGN_BELOW("the_sign_below", Objective.ZONE_FREED, 0, 18000, VelvaRix.id("the_first_deep")),
    THE_CITY_THAT_SLEPT("the_city_that_slept", Objective.RELICS, 24, 25000),
    THE_TRENCH("the_trench", Objective.ZONE_FREED, 0, 40000, VelvaRix.id("void_trench")),
    THE_SALT_ROOT("the_salt_root", Objective.RELICS, 36, 60000),
    HARBOURMASTER("harbourmaster", Objective.ISLES_FREED, 10, 120000),
    THE_WATCH("the_watch", Objective.RELICS, 48, 150000);

    /** The original ten-chapter order, oldest order first, for save migration. */
    private static final String[] OLD_ORDER = {
        "castaway", "empty_houses", "something_in_the_surf", "iron_and_oilcloth",
        "the_nearest_harbour", "what_the_ledger_said", "the_chain",
        "the_sign_below", "the_trench", "harbourmaster"
    };

    /**
     * Linear scan by id; returns null for an unknown or null id, so callers must handle a missing
     * chapter.
     */
    public static Chapter byId(String id) {
        for (Chapter chapter : values()) {
            if (chapter.id.equals(id)) return chapter;
        }
        return null;
    }

    /**
     * Maps an index saved under the old ten-chapter order onto the current one, by
     * chapter <em>id</em> rather than ordinal, since new chapters were inserted in
     * between. Indices outside the old order are clamped to the current range.
     */
    public static int migrateOldIndex(int oldIndex) {
        // Out-of-range old indices are clamped rather than rejected, e.g. -3 becomes 0 and 40
        // becomes the last ordinal 14.
        if (oldIndex < 0 || oldIndex >= OLD_ORDER.length) {
            return Math.max(0, Math.min(oldIndex, values().length - 1));
        }
        // Looks up by id because inserted chapters moved ordinals: old index 5,
        // "what_the_ledger_said", now maps to ordinal 6.
        Chapter chapter = byId(OLD_ORDER[oldIndex]);
        // Only a renamed or dropped old id falls back to the first chapter.
        return chapter == null ? 0 : chapter.ordinal();
    }

    public enum Objective {
        COINS_EARNED,
        CATCHES,
        TIDESPAWN_KILLS,
        GEAR_RANK,
        ISLES_FREED,
        HARBOURS_RESTORED,
        ZONE_FREED,
        RELICS
    }

    private final String id;
    private final Objective objective;
    private final int target;
    private final int reward;
    private final ResourceLocation zone;

    Chapter(String id, Objective objective, int target, int reward) {
        this(id, objective, target, reward, null);
    }

    Chapter(String id, Objective objective, int target, int reward, ResourceLocation zone) {
        this.id = id;
        this.objective = objective;
        this.target = target;
        this.reward = reward;
        this.zone = zone;
    }

    public String id() { return id; }
    public Objective objective() { return objective; }
    public ResourceLocation zone() { return zone; }
    public int reward() { return Prices.reward(reward); }

    public String titleKey() { return "chapter.velvarix." + id; }
    public String storyKey() { return "chapter.velvarix." + id + ".story"; }
    public String taskKey() { return "chapter.velvarix." + id + ".task"; }

    /** ZONE_FREED chapters have a target of 1 though they're given as 0. */
    public int target() { return objective == Objective.ZONE_FREED ? 1 : target; }

    public int progress(PlayerProgress progress) {
        return switch (objective) {
            // Earned coins are held as a long; they are capped at Integer.MAX_VALUE so the cast
            // cannot wrap negative.
            case COINS_EARNED -> (int) Math.min(Integer.MAX_VALUE, progress.coinsEarned());
            case CATCHES -> progress.totalCatches();
            case TIDESPAWN_KILLS -> progress.tidespawnKills();
            case GEAR_RANK -> progress.gearRank();
            case ISLES_FREED -> progress.liberated().size();
            case HARBOURS_RESTORED -> progress.restored().size();
            // Reads the zone set by the five-argument constructor; on other chapters zone is null
            // and this case is never reached.
            case ZONE_FREED -> progress.isLiberated(zone) ? 1 : 0;
            case RELICS -> Chronicle.relics(progress);
        };
    }

    public boolean isMet(PlayerProgress progress) {
        // Uses target() rather than the field, so zone chapters need one freed zone, not zero.
        return progress(progress) >= target();
    }

    /** Progress as 0..1; zone chapters are either 0 or 1. */
    public float fraction(PlayerProgress progress) {
        int target = target();
        // A zero target, e.g. CASTAWAY's coin target if set to 0, counts as complete rather than
        // dividing by zero.
        if (target <= 0) return 1;
        return Math.max(0f, Math.min(1f, progress(progress) / (float) target));
    }

    public static Chapter byIndex(int index) {
        Chapter[] all = values();
        // Clamps like migrateOldIndex, so a corrupt saved index still yields a chapter instead of
        // an exception.
        return all[Math.max(0, Math.min(index, all.length - 1))];
    }

    /** True on the final chapter — there is no next one to show. */
    public boolean isLast() { return ordinal() == values().length - 1; }

    /**
     * The last chapter returns itself, so callers advancing past the end stay on it.
     */
    public Chapter next() { return isLast() ? this : values()[ordinal() + 1]; }
}
