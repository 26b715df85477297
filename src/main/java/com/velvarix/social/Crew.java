package com.velvarix.social;

import com.velvarix.fishing.FishingManager;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;

import net.minecraft.server.level.ServerPlayer;

/**
 * Crew bonuses for team fishing: other players within {@link #RANGE} blocks,
 * at the same fishing location, count as crew. Each mate shortens the bite
 * window and adds a little value and luck.
 *
 * <p>The number of mates counted is capped by {@link Coop#crewCap}.
 */
public final class Crew {

    private Crew() {}

    public static final double RANGE = 48.0; // blocks
    /** Base crew cap. */
    public static final int MAX = 3;

    /**
     * 3 × 0.055 = 0.165, so the bite window becomes 0.835 of normal.
     */
    private static final float BITE_EACH = 0.055f;   // 3 mates ≈ 16% faster bites
    private static final float VALUE_EACH = 0.030f;
    private static final float LUCK_EACH = 0.012f;
    /** Most mates the per-mate bonuses below are counted for. */
    private static final int HARD_CAP = 8;

    /**
     * Negative counts become 0 and counts above 8 become 8, so biteFactor never drops below 1 − 8
     * × 0.055 = 0.56.
     */
    private static int clamp(int n) { return Math.max(0, Math.min(HARD_CAP, n)); }

    /** Multiplier on the bite window — lower is faster: more hands, quicker bites. */
    public static float biteFactor(int mates) { return 1.0f - clamp(mates) * BITE_EACH; }

    public static float valueBonus(int mates) { return clamp(mates) * VALUE_EACH; }

    public static float luckBonus(int mates) { return clamp(mates) * LUCK_EACH; }

    /**
     * Nearby crew — fishing players within {@link #RANGE} at the same
     * location, up to the crew cap.
     */
    public static java.util.List<String> names(ServerPlayer player) {
        FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        int cap = Coop.crewCap(player);
        java.util.List<String> out = new java.util.ArrayList<>();
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            // Spectators and players in other levels never count as crew.
            if (other == player || other.m_9236_() != player.m_9236_() || other.m_5833_()) continue;
            if (other.m_20280_(player) > RANGE * RANGE) continue;
            // names() counts only players with an active fishing session; size() has no such
            // check, so the two can differ.
            if (FishingManager.sessionOf(other) == null) continue;
            FishingLocation there = LocationManager.locationAt(other.m_9236_(), other.m_20183_());
            // Two players both outside any location count as being at the same place.
            if (here == null ? there != null : !here.equals(there)) continue;
            out.add(other.m_36316_().getName());
            // The loop stops at the cap, so the list never holds more names than crewCap.
            if (out.size() >= cap) break;
        }
        return out;
    }

    /** How many qualifying crew mates are nearby (capped at the crew cap). */
    public static int size(ServerPlayer player) {
        FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        int cap = Coop.crewCap(player);
        int n = 0;
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player || other.m_9236_() != player.m_9236_() || other.m_5833_()) continue;
            if (other.m_20280_(player) > RANGE * RANGE) continue;
            FishingLocation there = LocationManager.locationAt(other.m_9236_(), other.m_20183_());
            // Same location rule as in names(), including the case where both players are outside
            // any location.
            if (here == null ? there == null : here.equals(there)) if (++n >= cap) break;
        }
        return n;
    }
}
