package com.velvarix.fishing;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.Mutation;
import com.velvarix.fishing.minigame.MinigameType;
import com.velvarix.location.FishingLocation;
import com.velvarix.weather.Season;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Lets a player's next catch be ordered: a given species, optionally a weight and
 * a mutation. The ordered catch is valued like a normal roll.
 */
public final class ForcedCatch {

    /**
     * A weight of zero or less means none was asked for; a null mutation leaves the rolled one in
     * place.
     */
    private record Pending(ResourceLocation species, float weight, Mutation mutation) {}

    private static final Map<UUID, Pending> NEXT = new ConcurrentHashMap<>();
    /**
     * The ordered mutation, held from the hook until the catch reads it.
     */
    private static final Map<UUID, Mutation> HOOKED = new ConcurrentHashMap<>();
    /** Players whose hooked ordered catch plays out as the track minigame. */
    private static final Set<UUID> HOOKED_STYLE = ConcurrentHashMap.newKeySet();

    private ForcedCatch() {}

    /** Order the player's next catch onto a species. */
    public static void set(ServerPlayer player, ResourceLocation species, float weight, Mutation mutation) {
        // A later order replaces an earlier one that has not been hooked yet.
        NEXT.put(player.m_20148_(), new Pending(species, weight, mutation));
    }

    /** Whether an ordered catch has been hooked and is waiting for its minigame. */
    static boolean ordered(ServerPlayer player) {
        return HOOKED_STYLE.contains(player.m_20148_());
    }

    static boolean pending(ServerPlayer player) {
        return NEXT.containsKey(player.m_20148_());
    }

    /**
     * Hooks the ordered species. The weight is either the one asked for or the
     * midpoint of the species' range; the quality is fixed at 85.
     */
    static FishRoller.Roll take(ServerPlayer player, PlayerProgress progress, FishingLocation location, Season season) {
        Pending pending = NEXT.remove(player.m_20148_());
        if (pending == null) {
            return null;
        }
        FishSpecies species = VelvaRixData.species(pending.species()).orElse(null);
        if (species == null) {
            // An unknown species still consumes the order, so it is not retried.
            return null;
        }
        // With no weight asked for, a species weighing 2 to 6 comes in at 4.
        float weight = pending.weight() > 0 ? pending.weight()
                : (species.minWeight() + species.maxWeight()) / 2.0F;
        int quality = 85;
        int value = FishRoller.computeValue(species, weight, quality, progress, location, 0F, season);
        // Marks the hook so style() switches the next minigame to the track one.
        HOOKED_STYLE.add(player.m_20148_());
        if (pending.mutation() != null) {
            HOOKED.put(player.m_20148_(), pending.mutation());
        } else {
            // Clears a mutation left from an earlier order so it cannot attach to this catch.
            HOOKED.remove(player.m_20148_());
        }
        return new FishRoller.Roll(species, weight, quality, value);
    }

    /** An ordered catch always plays the track minigame. */
    static MinigameType style(ServerPlayer player, MinigameType picked) {
        // Removal makes the switch one-shot: only the first minigame after an ordered hook becomes
        // the track.
        if (!HOOKED_STYLE.remove(player.m_20148_())) {
            return picked;
        }
        return MinigameType.TRACK;
    }

    /** The ordered mutation, if one was set, otherwise whatever the roll found. */
    static Mutation mutation(ServerPlayer player, Mutation rolled) {
        // Removal means the pinned mutation applies to one catch only.
        Mutation pinned = HOOKED.remove(player.m_20148_());
        return pinned != null ? pinned : rolled;
    }
}
