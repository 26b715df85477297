/*
 * Keeps a level's groundbait spots as saved data: get fetches or creates the instance under NAME,
 * add either merges a cast into a matching spot or appends a new one, and at and all answer
 * lookups. add, at and all each run prune first, so a spot past its expiry tick is dropped before
 * any lookup and never returned. Every change to the list is followed by m_77762_. The static
 * factors turn a spot's strength into modifiers, with a null spot giving the neutral value, and
 * load and m_7176_ read and write the list under the same tag keys.
 */
package com.velvarix.fishing;

import com.velvarix.tackle.BaitType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent, per-level store of groundbait spots. A spot stays where it was cast until it
 * expires. Re-casting the same bait on the same patch makes it stronger.
 */
public class Groundbait extends SavedData {
    /**
     * Storage key passed in get; load only sees spots saved under this same key.
     */
    private static final String NAME = "velvarix_groundbait";

    /** How far from the spot the bait works. */
    public static final double RADIUS = 7.0D;

    /** Lifetime, in ticks. */
    public static final int DURATION = 7200;

    /** A single deposited handful. */
    public record Spot(BlockPos pos, BaitType bait, UUID owner, int strength, long expiresAtTick) {
        public boolean covers(BlockPos at) {
            // The first value is compared with RADIUS * RADIUS, which is 49.0 at the current
            // radius.
            return pos.m_123331_(at) <= RADIUS * RADIUS;
        }
    }

    private final List<Spot> spots = new ArrayList<>();

    public static Groundbait get(ServerLevel level) {
        return level.m_8895_().m_164861_(Groundbait::load, Groundbait::new, NAME);
    }

    /** Stack another handful on the same patch, up to a strength of five. */
    public void add(ServerLevel level, BlockPos pos, BaitType bait, UUID owner) {
        prune(level);
        // Despite its name this is the expiry tick for the new cast, not the current time: at game
        // time 1000 it is 8200.
        long now = level.m_46467_() + DURATION;
        for (int i = 0; i < spots.size(); i++) {
            Spot spot = spots.get(i);
            // Only the first spot of the same bait whose circle contains the cast absorbs it, so
            // this cast never strengthens two spots.
            if (spot.covers(pos) && spot.bait() == bait) {
                int grown = Math.min(5, spot.strength() + 1);
                // Keeps the original centre, takes the latest caster as owner, caps strength at 5
                // (a cast on a strength 5 spot stays 5) and never shortens the existing expiry.
                spots.set(i, new Spot(spot.pos(), bait, owner, grown, Math.max(spot.expiresAtTick(), now)));
                m_77762_();
                return;
            }
        }
        // No match, including a different bait on the same patch, starts a separate spot at
        // strength 1.
        spots.add(new Spot(pos, bait, owner, 1, now));
        m_77762_();
    }

    /** The live spot covering the position, or null. */
    public Spot at(ServerLevel level, BlockPos pos) {
        prune(level);
        // Returns the first covering spot in insertion order, whatever its bait.
        for (Spot spot : spots) {
            if (spot.covers(pos)) return spot;
        }
        return null;
    }

    public List<Spot> all(ServerLevel level) {
        prune(level);
        // Hands out an unmodifiable copy, so callers cannot change the stored list through it.
        return List.copyOf(spots);
    }

    private void prune(ServerLevel level) {
        long now = level.m_46467_();
        boolean changed = false;
        Iterator<Spot> it = spots.iterator();
        while (it.hasNext()) {
            // Expiry is inclusive: a spot whose expiresAtTick equals the current game time is
            // removed.
            if (it.next().expiresAtTick() <= now) {
                it.remove();
                changed = true;
            }
        }
        // m_77762_ is called only when something was removed.
        if (changed) m_77762_();
    }

    /** Bites come sooner on a stronger spot. */
    public static float biteFactor(Spot spot) {
        if (spot == null) return 1.0F;
        // Each strength level lowers the factor by 0.09, capped at 0.42: strength 1 gives 0.91,
        // strength 4 gives 0.64 and strength 5 stops at 0.58 rather than 0.55.
        return 1.0F - Math.min(0.42F, spot.strength() * 0.09F);
    }

    public static float luck(Spot spot) {
        // Linear in strength with no cap of its own: 0.022 at strength 1, 0.11 at strength 5.
        return spot == null ? 0.0F : spot.strength() * 0.022F;
    }

    public static float sizeBias(Spot spot) {
        // Linear like luck: 0.018 at strength 1, 0.09 at strength 5.
        return spot == null ? 0.0F : spot.strength() * 0.018F;
    }

    public static Groundbait load(CompoundTag tag) {
        Groundbait data = new Groundbait();
        ListTag list = tag.m_128437_("Spots", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Strength and expiry are taken as stored, without checks; an absent Owner entry
            // becomes a null owner, matching the save side, which writes Owner only when one is
            // set.
            data.spots.add(new Spot(
                    BlockPos.m_122022_(entry.m_128454_("Pos")),
                    BaitType.byId(entry.m_128461_("Bait")),
                    entry.m_128403_("Owner") ? entry.m_128342_("Owner") : null,
                    entry.m_128451_("Strength"),
                    entry.m_128454_("Expires")));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Spot spot : spots) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", spot.pos().m_121878_());
            entry.m_128359_("Bait", spot.bait().id());
            if (spot.owner() != null) entry.m_128362_("Owner", spot.owner());
            entry.m_128405_("Strength", spot.strength());
            entry.m_128356_("Expires", spot.expiresAtTick());
            list.add(entry);
        }
        tag.m_128365_("Spots", list);
        return tag;
    }
}
