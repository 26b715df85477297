package com.velvarix.saga;

import java.util.Locale;

/**
 * The stages of the campaign.  Every stage is a <b>shared goal</b> (the whole server
 * works one number) and carries a bonus to fish value and to fishing luck.
 */
public enum CampaignStage {
    /**
     * Order matters, because next() walks the constants in declaration order. The ids are saved
     * with the world and build the translation keys, so renaming one breaks both.
     */
    LANDFALL("landfall", Goal.FISH, 400, 0.00f, 0.00f),
    SOUNDINGS("soundings", Goal.CAMPS, 12, 0.03f, 0.00f),
    FIRST_BLOOD("first_blood", Goal.WARDENS, 2, 0.05f, 0.02f),
    THE_LONG_HAUL("the_long_haul", Goal.FISH, 4000, 0.07f, 0.03f),
    SHORING_UP("shoring_up", Goal.WORKS, 6, 0.09f, 0.04f),
    THE_RECKONING("the_reckoning", Goal.WARDENS, 8, 0.12f, 0.06f),
    TIDEFALL("tidefall", Goal.HARBOURS, 6, 0.16f, 0.08f);

    /** What the server has to do, together, to clear a stage. */
    public enum Goal { FISH, CAMPS, WARDENS, WORKS, HARBOURS }

    private final String id;
    private final Goal goal;
    private final long target;
    private final float valueBonus;
    private final float luckBonus;

    CampaignStage(String id, Goal goal, long target, float valueBonus, float luckBonus) {
        this.id = id;
        this.goal = goal;
        this.target = target;
        this.valueBonus = valueBonus;
        this.luckBonus = luckBonus;
    }

    public String id() { return id; }
    public Goal goal() { return goal; }
    public long target() { return target; }
    public float valueBonus() { return valueBonus; }
    public float luckBonus() { return luckBonus; }

    public String titleKey() { return "campaign.velvarix.stage." + id; }
    public String briefKey() { return "campaign.velvarix.stage." + id + ".brief"; }
    /**
     * The goal key is the goal's enum name in lowercase, with a locale-independent lowercasing.
     */
    public String goalKey() { return "campaign.velvarix.goal." + goal.name().toLowerCase(Locale.ROOT); }

    /** The next stage, or {@code null} after the last one. */
    public CampaignStage next() {
        CampaignStage[] all = values();
        // The next stage follows declaration order, so reordering the constants changes the
        // campaign sequence.
        return ordinal() + 1 < all.length ? all[ordinal() + 1] : null;
    }
}
