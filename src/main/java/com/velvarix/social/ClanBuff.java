package com.velvarix.social;

/** Things a clan can buy for its members. Each one runs for {@link #DURATION_MS}. */
public enum ClanBuff {
    /**
     * Arguments are id, price and bonus; the id also forms the translation keys.
     */
    SALE("sale", 50_000, 0.05F),
    BITE("bite", 40_000, 0.05F),
    LUCK("luck", 60_000, 0.03F);

    /** How long one order lasts. */
    public static final long DURATION_MS = 24L * 60 * 60 * 1000;

    private final String id;
    private final long price;
    private final float amount;

    ClanBuff(String id, long price, float amount) {
        this.id = id;
        this.price = price;
        this.amount = amount;
    }

    public String id() {
        return id;
    }

    public long price() {
        return price;
    }

    /** Bonus added while it runs. */
    public float amount() {
        return amount;
    }

    public String translationKey() {
        return "company.velvarix.buff." + id;
    }

    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    public static ClanBuff byId(String id) {
        // Returns null for an unknown id.
        for (ClanBuff b : values()) if (b.id.equals(id)) return b;
        return null;
    }
}
