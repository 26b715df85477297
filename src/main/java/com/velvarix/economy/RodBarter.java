package com.velvarix.economy;

import com.velvarix.fish.FishStack;
import com.velvarix.item.RodTier;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.Rig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Rods sold at a fishing location, paid for in coins and in fish caught at that water.
 *
 * <p>Each rod is tagged with the base water it was bought at, so it can tell when it is back home.
 */
public final class RodBarter {

    private RodBarter() {}

    /** The NBT key the home-water tag lives under. */
    private static final String MADE_AT = "VelvaRixMadeAt";

    public static final float HOME_LUCK = 0.12f;

    public static final float HOME_SIZE = 0.10f;

    /** The asking price: the rod tier, the local fish needed and the coin cost. */
    public record Offer(RodTier tier, int fishNeeded, long coins) {}

    public static Offer offerFor(FishingLocation here) {
        // A negative required hull is treated as hull 0, so it prices and tiers like the cheapest
        // water.
        int hull = Math.max(0, here.requiredHull());

        RodTier rod = tierFor(hull);

        // The frozen waters always sell the ice antler rod, whatever the hull.
        String water = Shards.basePath(here.id().m_135815_());
        if (water.equals("frozen_straits") || water.equals("winter_hollow")) {
            rod = RodTier.ICE_ANTLER;
        }

        // Fish needed grows linearly and the base coin cost with the square of the hull: hull 2
        // asks 42 fish and 1,200 + 4·1,800 = 8,400 before Prices.cost.
        return new Offer(rod, 30 + hull * 6, Prices.cost(1_200L + (long) hull * hull * 1_800L));
    }

    private static RodTier tierFor(int hull) {
        return switch (hull) {
            case 0 -> RodTier.REED;
            case 1 -> RodTier.IRON;
            case 2 -> RodTier.CORAL;
            case 3 -> RodTier.TIDEBONE;
            case 4 -> RodTier.STORMSTEEL;
            case 5 -> RodTier.THUNDERWOOD;
            case 6 -> RodTier.OSSUARY;
            case 7 -> RodTier.ABYSSAL;
            case 8 -> RodTier.GLACIER;
            case 9 -> RodTier.EMBERGLASS;
            // Every hull of 10 or more sells the top tier.
            default -> RodTier.LEVIATHAN;
        };
    }

    /**
     * Build the merchant's rod for {@code here}, tagged with its base water and given a basic rig.
     */
    public static ItemStack build(FishingLocation here) {
        Offer offer = offerFor(here);
        ItemStack rod = new ItemStack((ItemLike) FCItems.RODS.get(offer.tier()).get());
        // The tag stores the base id, not the shard id, so origin() and atHome() compare like with
        // like.
        rod.m_41784_().m_128359_(MADE_AT, Shards.base(here.id()).toString());
        return Rig.basic(rod);
    }

    /** The water this rod was bought for, or {@code null} for every rod that isn't one of these. */
    public static ResourceLocation origin(ItemStack rod) {
        CompoundTag tag = rod.m_41783_();
        // Rods without a tag, or whose tag lacks the key, have no origin.
        return tag != null && tag.m_128441_(MADE_AT)
                ? ResourceLocation.m_135820_(tag.m_128461_(MADE_AT)) : null;
    }

    /** Is this rod at the water it was bought for? */
    public static boolean atHome(ItemStack rod, FishingLocation here) {
        // No location means not home, even for a tagged rod.
        if (here == null) return false;
        ResourceLocation made = origin(rod);
        // Compare bases, not ids, so every shard of the home water counts as home.
        return made != null && made.equals(Shards.base(here.id()));
    }

    /** Count every fish in the inventory that was caught at this location's base water. */
    public static int countLocalFish(ServerPlayer who, FishingLocation here) {
        int n = 0;
        for (int i = 0; i < who.m_150109_().m_6643_(); i++) {
            ItemStack s = who.m_150109_().m_8020_(i);
            if (FishStack.isFish(s)
                && Shards.base(here.id()).equals(FishStack.location(s))) {
                n += s.m_41613_();
            }
        }
        return n;
    }

    /** Take up to {@code n} of them from the inventory. */
    public static void takeLocalFish(ServerPlayer who, FishingLocation here, int n) {
        int left = n;
        // Stops as soon as n fish are taken; if fewer exist, all matching ones are removed and the
        // rest is silently short.
        for (int i = 0; i < who.m_150109_().m_6643_() && left > 0; i++) {
            ItemStack s = who.m_150109_().m_8020_(i);
            if (FishStack.isFish(s)
                && Shards.base(here.id()).equals(FishStack.location(s))) {
                // Shrinking the stack in place edits the inventory slot directly; a stack can be
                // emptied without being replaced.
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
        }
    }
}
