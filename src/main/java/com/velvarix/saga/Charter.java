package com.velvarix.saga;

import com.velvarix.economy.RodBarter;
import com.velvarix.item.RodTier;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.registry.FCItems;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The tide charter.
 *
 * A chartered rod is tagged in its NBT and records the shard it was made for; the charter tag gives it
 * {@link #MULTIPLIER} as its home multiplier.
 */
public final class Charter {

    /**
     * NBT key of the boolean flag; isCharter reads only this, so renaming it unmarks existing
     * charter rods.
     */
    private static final String CHARTER = "VelvaRixCharter";

    /** Home multiplier of a charter rod. */
    public static final float MULTIPLIER = 2.0F;

    private Charter() {}

    /** The rod a charter gives at this location: the next rank of the barter rod's style, else that style's highest rank. */
    public static RodTier tierFor(FishingLocation location) {
        // The charter is one rank above the barter offer of the same style, never a different
        // style.
        RodTier start = RodBarter.offerFor(location).tier();
        RodTier top = start;
        for (RodTier tier : RodTier.values()) {
            if (tier.style() != start.style()) continue;
            // Returns as soon as the next rank is found; top only matters when the style has no
            // higher rank.
            if (tier.rank() == start.rank() + 1) return tier;
            if (tier.rank() > top.rank()) top = tier;
        }
        return top;
    }

    /** A charter rod cut for this location, ready to hand over. */
    public static ItemStack build(FishingLocation location) {
        ItemStack rod = new ItemStack(FCItems.RODS.get(tierFor(location)).get());
        CompoundTag tag = rod.m_41784_();
        // Setting the flag is what makes homeMultiplier pay MULTIPLIER for this stack.
        tag.m_128379_(CHARTER, true);
        // The home shard is stored as the base id of the location.
        rod.m_41784_().m_128359_("VelvaRixMadeAt", Shards.base(location.id()).toString());
        rod.m_41714_(Component.m_237110_("rod.velvarix.charter",
                        new Object[]{Component.m_237115_(location.nameKey())})
                .m_130940_(ChatFormatting.GOLD));
        return rod;
    }

    /**
     * Rods without any tag are never charters; the null check avoids creating a tag on read.
     */
    public static boolean isCharter(ItemStack rod) {
        CompoundTag tag = rod.m_41783_();
        return tag != null && tag.m_128471_(CHARTER);
    }

    /** The home bonus for this rod: {@link #MULTIPLIER} on a charter, flat everywhere else. */
    public static float homeMultiplier(ItemStack rod) {
        return isCharter(rod) ? MULTIPLIER : 1.0F;
    }
}
