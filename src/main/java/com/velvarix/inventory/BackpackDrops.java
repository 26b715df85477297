package com.velvarix.inventory;

import com.velvarix.location.FishingLocation;
import com.velvarix.registry.FCItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/** Backpacks found in the world, rolled on warden kills and island exploration. */
public final class BackpackDrops {
    private BackpackDrops() {}

    /** Grade the find by the hull tier the location requires. */
    private static Item forDepth(int requiredHull) {
        // Hull tiers 0-2 give small, 3-5 medium, anything above large; e.g. a location needing
        // hull 4 yields a medium backpack.
        if (requiredHull <= 2) return FCItems.BACKPACK_SMALL.get();
        if (requiredHull <= 5) return FCItems.BACKPACK_MEDIUM.get();
        return FCItems.BACKPACK_LARGE.get();
    }

    /** 12% chance when a warden is felled. */
    public static void wardenFelled(ServerPlayer player, FishingLocation boss) {
        // The draw is uniform in [0, 1), so a value below 0.12 hits about 12 of 100 kills.
        if (player.m_217043_().m_188501_() < 0.12f) give(player, forDepth(boss.requiredHull()));
    }

    /** 20% chance per explored island. */
    public static void islandExplored(ServerPlayer player, FishingLocation place) {
        if (player.m_217043_().m_188501_() < 0.20f) give(player, forDepth(place.requiredHull()));
    }

    /**
     * The chat line names the stack as created, before it reaches the player's inventory or the
     * ground.
     */
    private static void give(ServerPlayer player, Item item) {
        ItemStack s = new ItemStack(item);
        ItemHandlerHelper.giveItemToPlayer(player, s);
        player.m_213846_(Component.m_237110_("message.velvarix.backpack.found", s.m_41786_())
                .m_130940_(ChatFormatting.GOLD));
    }
}
