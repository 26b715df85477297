package com.velvarix.npc;

/**
 * The scenes of the story. Each has a string {@link #id()} and a
 * {@link #bit()} flag derived from its position in this list.
 */
public enum HeartScene {

    PROLOGUE      ("prologue"),
    LORD_CORAL    ("lord_coral_shelf"),
    LORD_FOG      ("lord_drowned_ruins"),
    LORD_ICE      ("lord_frozen_straits"),
    TWIST         ("twist"),
    LORD_TEMPLE   ("lord_the_first_deep"),
    LORD_SWAMP    ("lord_kelp_reef"),
    LORD_STORM    ("lord_storm_banks"),
    MAW           ("maw"),
    NAYA          ("naya"),
    BOTTLE        ("bottle"),
    BETRAYAL      ("betrayal"),
    FINALE        ("finale"),
    ENDING_FATHER ("ending_1"),
    ENDING_WORLD  ("ending_2"),
    ENDING_KEEPER ("ending_3");

    private final String id;

    HeartScene(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Bit flag from the declaration order; reordering changes it. */
    public int bit() {
        return 1 << ordinal();
    }

    /**
     * Returns null for an unknown id, including null itself.
     */
    public static HeartScene of(String id) {
        for (HeartScene scene : values()) {
            if (scene.id.equals(id)) {
                return scene;
            }
        }
        return null;
    }
}
