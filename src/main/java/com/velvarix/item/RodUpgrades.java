/*
 * Places a caught rod into a player's inventory by comparing it with the highest-ranked carried
 * rod of the same style. give scans the inventory once, then does one of three things: adds the
 * rod, leaves the inventory untouched, or overwrites the best carried rod's slot with a merged
 * copy. The adding and overwriting paths call announce for a sound, a feed line and a client
 * packet. The overwriting path also increments the RODS_UPGRADED stat.
 */
package com.velvarix.item;

import com.velvarix.feed.FeedKind;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CRodUpgrade;
import com.velvarix.server.db.Stats;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Hands out caught rods. A better rod of a style the player already carries
 * replaces the best carried rod of that style in its slot.
 */
public final class RodUpgrades {

    /**
     * Tag key of the craft mark. On upgrade, the incoming rod's value replaces the old rod's
     * value, or the key is removed when the incoming rod has none.
     */
    private static final String MADE_AT = "VelvaRixMadeAt";

    public enum Result { NEW, UPGRADED, KEPT }

    private RodUpgrades() {
    }

    /**
     * Put a caught rod in the player's inventory: new styles are added, a better
     * rod swaps out the best carried rod of its style, a worse one is dropped.
     */
    public static Result give(ServerPlayer player, ItemStack rod) {
        // A stack that is not a FishingRodItem is handed over directly and reported as NEW, with
        // no announcement.
        if (!(rod.m_41720_() instanceof FishingRodItem incoming)) {
            ItemHandlerHelper.giveItemToPlayer(player, rod);
            return Result.NEW;
        }
        RodTier tier = incoming.tier();
        Inventory inventory = player.m_150109_();

        int slot = -1;
        RodTier carried = null;
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!(stack.m_41720_() instanceof FishingRodItem rodItem)) {
                continue;
            }
            RodTier heldTier = rodItem.tier();
            if (heldTier.style() != tier.style()) {
                continue;
            }
            // The strict comparison keeps the lowest slot among equally ranked rods, so that slot
            // is the one an upgrade replaces.
            if (carried == null || heldTier.rank() > carried.rank()) {
                carried = heldTier;
                slot = i;
            }
        }

        if (carried == null) {
            ItemHandlerHelper.giveItemToPlayer(player, rod);
            announce(player, null, tier);
            return Result.NEW;
        }

        // An equal rank counts as no improvement: only a message naming the carried rod is shown,
        // and this method does not put the incoming stack anywhere.
        if (carried.rank() >= tier.rank()) {
            player.m_5661_(Component.m_237110_("message.velvarix.rod_kept",
                    Component.m_237115_(carried.translationKey()).m_130948_(carried.color()))
                            .m_130940_(ChatFormatting.GRAY), true);
            return Result.KEPT;
        }

        // The new rod takes the old rod's slot and tag, with its own craft mark and without damage.
        ItemStack old = inventory.m_8020_(slot);
        ItemStack upgraded = rod.m_41777_();
        CompoundTag oldTag = old.m_41783_();
        // If the old rod carries no tag, this block is skipped and the upgraded stack keeps the
        // incoming copy's own tag, its craft mark and Damage included.
        if (oldTag != null) {
            CompoundTag tag = oldTag.m_6426_();
            CompoundTag newTag = rod.m_41783_();
            if (newTag != null && newTag.m_128441_(MADE_AT)) {
                tag.m_128359_(MADE_AT, newTag.m_128461_(MADE_AT));
            } else {
                tag.m_128473_(MADE_AT);
            }
            tag.m_128473_("Damage");
            upgraded.m_41751_(tag);
        }
        // Writing the slot, then flagging the inventory as changed and broadcasting the player's
        // open container, pushes the swap to the client.
        inventory.m_6836_(slot, upgraded);
        inventory.m_6596_();
        player.f_36096_.m_38946_();
        Stats.increment(player, Stats.Key.RODS_UPGRADED);
        announce(player, carried, tier);
        return Result.UPGRADED;
    }

    /**
     * from is null for the first rod of a style, which selects the rod_new feed line; otherwise
     * both names go into rod_upgraded. Both lines pass the new rank and maxRank, for example 7 and
     * 12 for THUNDERWOOD. The packet always carries from as given, null included.
     */
    private static void announce(ServerPlayer player, RodTier from, RodTier to) {
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12275_,
                SoundSource.PLAYERS, 0.6f, 1.3f);
        Component newName = Component.m_237115_(to.translationKey()).m_130948_(to.color());
        if (from == null) {
            FeedKind.GEAR.send(player, Component.m_237110_("feed.velvarix.rod_new", newName,
                    to.rank(), RodTier.maxRank()));
        } else {
            Component oldName = Component.m_237115_(from.translationKey())
                    .m_130948_(from.color());
            FeedKind.GEAR.send(player, Component.m_237110_("feed.velvarix.rod_upgraded",
                    oldName, newName, to.rank(), RodTier.maxRank()));
        }
        FCNetwork.toPlayer(player, new S2CRodUpgrade(from, to));
    }
}
