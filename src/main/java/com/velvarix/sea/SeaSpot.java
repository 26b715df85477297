package com.velvarix.sea;

import com.velvarix.island.IslandKits;
import com.velvarix.location.LocationManager;
import com.velvarix.location.ZoneStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Named places on the open sea. Coordinates derive from
 * {@link OpenSea#radius()}, so they follow a resize of the sea. Spots with a
 * reach beyond the sea's radius count as far.
 */
public enum SeaSpot {

    // close spots, inside the sea's radius
    GALLOWS  ("gallows",  0.34, 12,  ZoneStyle.SUNKEN_PIER,      0x8fb37a, 2),
    /**
     * Reach is a fraction of the sea radius and angle is in degrees from +x toward +z; with a
     * radius of 1000, SILENCE centres near (316, 485).
     */
    SILENCE ("silence", 0.58, 57, ZoneStyle.KELP_REEF, 0x6fd0a0, 1),
    THREE_WINDS("three_winds", 0.30, 101, ZoneStyle.STORM_BANKS, 0xa9b7c6, 3),
    RUSTY_ANCHORS("rusty_anchors", 0.60, 146, ZoneStyle.THUNDER_SHALLOWS, 0xc98c5a, 1),
    BLACK_FANG("black_fang", 0.36, 191, ZoneStyle.EMBERFLOW_VENTS,  0xe2727c, 2),
    DROWNED_SPIT("drowned_spit", 0.62, 236, ZoneStyle.DROWNED_RUINS, 0x7fd8e8, 1),
    ASH_ATOLL("ash_atoll", 0.32, 281, ZoneStyle.CORAL_SHELF, 0xe8dcb0, 3),
    BONE_RIDGE("bone_ridge",  0.56, 326, ZoneStyle.BONE_ATOLL, 0xf2c75c, 2),

    // far spots, beyond the sea's radius
    FROST_CROWN("frost_crown", 1.15, 34,  ZoneStyle.FROZEN_STRAITS,  0xbfe6ff,  3),
    EMBER_MAW("ember_maw", 1.28, 106, ZoneStyle.EMBERFLOW_VENTS, 0xff8a4c, 3),
    LEVIATHAN_BONES("leviathan_bones", 1.16, 178, ZoneStyle.BONE_ATOLL, 0xf5e6c8, 3),
    VOID_SPIRE("void_spire", 1.29, 250, ZoneStyle.VOID_TRENCH, 0x9b7bff, 3),
    DEEP_GATE("deep_gate", 1.17, 322, ZoneStyle.THE_FIRST_DEEP, 0x5a7bff, 3);

    // Difficulty tiers.
    public static final int EASY = 1, MEDIUM = 2, HARD = 3;

    private final String id;
    private final double reach; // fraction of the sea's radius
    private final double angle; // degrees from +x
    private final ZoneStyle style;
    private final int tint;
    private final int tier;

    SeaSpot(String id, double reach, double angle, ZoneStyle style, int tint, int tier) {
        this.tier = tier; this.id = id; this.reach = reach; this.angle = angle; this.style = style; this.tint = tint;
    }

    public String id() { return id; }
    public ZoneStyle style() { return style; }
    public int tint() { return tint; }

    /** Difficulty tier, {@link #EASY} / {@link #MEDIUM} / {@link #HARD}. */
    public int tier() { return tier; }
    /** Translation key for the tier label. */
    public String tierKey() {
        // Any tier other than EASY or MEDIUM gets the hard label.
        return "sea.velvarix.tier." + (tier == EASY ? "easy" : tier == MEDIUM ? "medium" : "hard");
    }
    /** Map colour per tier. */
    public static int tierColour(int tier) {
        // Colours are ARGB with full alpha; like tierKey, any unknown tier maps to the hard
        // colour.
        return tier == EASY ? 0xFF74D69A : tier == MEDIUM ? 0xFFF2D04A : 0xFFE5404B;
    }

    /** Translation key for the spot's name. */
    public String nameKey() { return "sea.velvarix.spot." + id; }

    /** Lies beyond the sea's radius. */
    public boolean far() { return reach > 1.0; }

    /** Centre of the spot at y 62. */
    public BlockPos centre() {
        double R = OpenSea.radius() * reach, a = Math.toRadians(angle);
        // The y level is fixed at 62; only x and z follow the sea radius.
        return new BlockPos((int) Math.round(Math.cos(a) * R), 62,
                            (int) Math.round(Math.sin(a) * R));
    }

    /** The centre's column at the waterline. */
    public Vec3 water() {
        BlockPos c = centre();
        return new Vec3(c.m_123341_() + 0.5, LocationManager.waterline(62), c.m_123343_() + 0.5);
    }

    /**
     * Playable radius: the generated island's kit while a server runs, then the
     * stored isle metadata, then the style's shape radius.
     */
    public int radius() {
        // The kit is only asked while a server runs; otherwise the stored size or the style's
        // shape gives the radius.
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            IslandKits.Info kit = IslandKits.info("sea_" + id);
            if (kit != null) return kit.radius();
        }
        int stored = IsleMeta.radius("sea_" + id);
        // A stored radius of zero or less counts as missing.
        return stored > 0 ? stored : style.isle().form().radius();
    }

    /** Ordinal lookup; null when out of range. */
    public static SeaSpot byOrdinal(int i) {
        SeaSpot[] all = values();
        return i < 0 || i >= all.length ? null : all[i];
    }
}
