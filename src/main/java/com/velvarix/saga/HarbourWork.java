package com.velvarix.saga;

import com.velvarix.economy.Prices;

import java.util.Optional;

/**
 * Harbour works: buildings a player can pay for at a harbour.
 *
 * <p>Each work has one {@link Effect} with an amount, and a cost in coins and
 * salvage that grows with the hull value passed in.
 */
public enum HarbourWork {
    /** Affects the travel cooldown. */
    MOORING("mooring", 1.0f, Effect.TRAVEL_COOLDOWN, 0.2f),
    /** Adds luck. */
    BEACON("beacon", 1.8f, Effect.LUCK, 0.06f),
    /** Affects prices. */
    MARKET("market", 3.0f, Effect.PRICE, 0.12f),
    /** Adds passive yield. */
    NETLOFT("netloft", 4.5f, Effect.PASSIVE_YIELD, 0.25f);

    /**
     * Base cost of a weight-1 work at hull 1; e.g. MARKET at hull 3 costs round(2500 * 3.0 * 2.7)
     * = 20250 before Prices.cost.
     */
    private static final long BASE_COINS = 2500L;
    private static final int BASE_SALVAGE = 20;

    private final String id;
    private final float weight;
    private final Effect effect;
    private final float amount;

    public enum Effect {
        TRAVEL_COOLDOWN,
        LUCK,
        PRICE,
        PASSIVE_YIELD
    }

    HarbourWork(String id, float weight, Effect effect, float amount) {
        this.id = id;
        this.weight = weight;
        this.effect = effect;
        this.amount = amount;
    }

    public String id() { return id; }
    public Effect effect() { return effect; }
    public float amount() { return amount; }

    public String titleKey() { return "work.velvarix." + id; }
    public String ruinKey() { return "work.velvarix." + id + ".ruin"; }
    public String bonusKey() { return "work.velvarix." + id + ".bonus"; }

    public long coins(int hull) {
        // Hull 1 or less pays the base; each further hull adds 85% of it.
        return Prices.cost(Math.round(BASE_COINS * weight * (1f + Math.max(0, hull - 1) * 0.85f)));
    }

    public int salvage(int hull) {
        // Salvage grows 40% per hull past 1 and never falls below 4, e.g. MOORING at hull 1 needs
        // 20.
        return Math.max(4, Math.round(BASE_SALVAGE * weight * (1f + Math.max(0, hull - 1) * 0.4f)));
    }

    public static Optional<HarbourWork> byId(String id) {
        for (HarbourWork work : values()) if (work.id.equals(id)) return Optional.of(work);
        return Optional.empty();
    }
}
