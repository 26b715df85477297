package com.velvarix.saga;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Prices;

import java.util.Optional;

/**
 * District repairs. Each repair becomes available once enough others are done,
 * costs coins (repriced through {@link Prices}) and salvage, and grants a
 * bonus-only {@link Effect} read through {@link #bonus} and {@link #has}.
 */
public enum Repair {
    /**
     * Each repair is offered once the player has finished at least its second value in repairs, so
     * the order here runs from cheapest to dearest.
     */
    PIER("pier", 0, 160, 4, Effect.UNLOCK_TRAVEL, 0.0f),
    LIGHTHOUSE("lighthouse", 1, 900, 8, Effect.NIGHT_LUCK, 0.08f),
    SMOKEHOUSE("smokehouse", 1, 1800, 12, Effect.SALE_PRICE, 0.05f),
    WORKSHOP("workshop", 2, 3_200, 16, Effect.HOME_BENCH, 0f),
    CISTERN("cistern", 3, 5_000, 20, Effect.BAIT_CAPACITY, 3f),
    WATCHTOWER("watchtower", 4, 8_000, 26, Effect.RAID_WARNING, 0.15f),
    SEAWALL("seawall", 5, 13_000, 32, Effect.RAID_STRENGTH, 0.30f),
    CHAPEL("chapel", 6, 20_000, 40, Effect.ESSENCE, 0.15f);

    public enum Effect {
        UNLOCK_TRAVEL, NIGHT_LUCK, SALE_PRICE, HOME_BENCH, BAIT_CAPACITY, RAID_WARNING, RAID_STRENGTH, ESSENCE
    }

    private final String id;
    /**
     * Count of finished repairs needed before this one is offered; zero means it is offered from
     * the start.
     */
    private final int requires;
    /**
     * Base coin cost before repricing; read it through coins(), never directly.
     */
    private final long coins;
    private final int salvage;
    private final Effect effect;
    /**
     * Strength of the effect; zero for effects that only switch something on, where has() is the
     * test.
     */
    private final float amount;

    Repair(String id, int requires, long coins, int salvage, Effect effect, float amount) {
        this.id = id;
        this.requires = requires;
        this.coins = coins;
        this.salvage = salvage;
        this.effect = effect;
        this.amount = amount;
    }

    public String id() { return id; }

    /** Coin cost, repriced through {@code Prices.cost}. */
    public long coins() { return Prices.cost(coins); }

    public int salvage() { return salvage; }

    public Effect effect() { return effect; }

    /** The effect's strength. */
    public float amount() { return amount; }

    /** Translation key of the repair's title. */
    public String titleKey() { return "repair.velvarix." + id; }

    /** Translation key of the ruin's description line. */
    public String ruinKey() { return "repair.velvarix." + id + ".ruin"; }

    /** Translation key of the bonus line. */
    public String bonusKey() { return "repair.velvarix." + id + ".bonus"; }

    /**
     * Compares the player's count of finished repairs, not which ones, so any repairs finished
     * unlock the next tier.
     */
    public boolean isOffered(PlayerProgress p) { return p.repairsDone() >= requires; }

    public int requires() { return requires; }

    /** Sum of the amounts of the player's finished repairs with this effect. */
    public static float bonus(PlayerProgress p, Effect effect) {
        float sum = 0f;
        for (Repair r : values()) {
            if (r.effect == effect && p.hasRepaired(r)) {
                sum += r.amount;
            }
        }
        return sum;
    }

    public static boolean has(PlayerProgress p, Effect effect) {
        for (Repair r : values()) {
            if (r.effect == effect && p.hasRepaired(r)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty when no repair has this exact id; the match is case-sensitive.
     */
    public static Optional<Repair> byId(String id) {
        for (Repair r : values()) {
            if (r.id.equals(id)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }
}
