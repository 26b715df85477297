package com.velvarix.island;

import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.feed.FeedKind;
import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;
import com.velvarix.tackle.Rig;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.RegistryObject;

/** The starter kit: a one-time offer (persisted in {@code kitTaken}). */
public final class StarterKit {

    /** Cooldown between spare rods (12h). */
    public static final long SPARE_COOLDOWN_MS = 12 * 60 * 60 * 1000L;
    private static final String SPARE_KEY = "velvarix_spare_rod";

    private StarterKit() {
    }

    /**
     * Has this player already taken the kit? A player with an island or any catch counts as
     * having taken it and is marked so.
     */
    public static boolean taken(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        if (progress.kitTaken()) return true;

        // Players from before the kit flag are caught here and marked, so they are never offered
        // the full kit.
        boolean settled = progress.hasIsland() || progress.totalCatches() > 0;
        if (!settled) return false;

        progress.setKitTaken(true);
        return true;
    }

    /**
     * Hands out the starter kit once; afterwards falls through to {@link #again}.
     *
     * @return false only when the kit was already taken and a rod is already in the hotbar.
     */
    public static boolean offer(ServerPlayer player) {
        if (taken(player)) return again(player);

        PlayerProgress progress = FCCapabilities.get(player);
        // The flag is set before items are handed out, so a second offer cannot hand out the kit
        // twice.
        progress.setKitTaken(true);

        give(player, Rig.basic(new ItemStack(FCItems.ROD_DRIFTWOOD.get())));
        give(player, Rig.basic(new ItemStack(FCItems.RODS.get(RodTier.ICE_BIRCH).get())));
        give(player, new ItemStack(FCItems.ICE_AUGER.get()));
        RegistryObject<Item> baits = FCItems.BAITS.get(BaitType.WORM);
        // Bait is given only if a worm bait item is registered.
        if (baits != null) give(player, new ItemStack(baits.get(), 8));

        player.m_213846_(Component.m_237115_("islander.velvarix.netmaker.kit")
                .m_130940_(ChatFormatting.AQUA));
        FeedKind.GEAR.send(player, Component.m_237115_("feed.velvarix.kit_taken"));
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8f, 1.0f);
        // Sync the kitTaken flag to the client.
        FCCapabilities.sync(player, progress);
        return true;
    }

    /**
     * Re-supply for players who already took the kit but have no rod in the hotbar: a rod still
     * in the inventory is moved into the hotbar; otherwise a spare driftwood rod is given, once
     * per cooldown window. Returns false when a rod is already in the hotbar.
     */
    private static boolean again(ServerPlayer player) {
        Inventory inv = player.m_150109_();
        // Hotbar slots are 0 to 8; a rod in any of them ends the re-supply.
        for (int hot = 0; hot < 9; hot++) {
            if (inv.m_8020_(hot).m_41720_() instanceof FishingRodItem) return false; // already rodded
        }
        int rod = -1;
        // Searches the rest of the main inventory, starting after the hotbar.
        for (int s = 9; s < inv.f_35974_.size(); s++) {
            if (inv.m_8020_(s).m_41720_() instanceof FishingRodItem) { rod = s; break; }
        }
        if (rod >= 0) {
            // Buried rod: swap it into the hotbar (empty slot preferred, else the held slot) and
            // select it.
            int dest = inv.f_35977_;
            // Falls back to the selected slot, whose item is swapped into the rod's old slot
            // rather than lost.
            for (int hot = 0; hot < 9; hot++) if (inv.m_8020_(hot).m_41619_()) { dest = hot; break; }
            ItemStack buried = inv.m_8020_(rod);
            inv.m_6836_(rod, inv.m_8020_(dest));
            inv.m_6836_(dest, buried);
            inv.f_35977_ = dest;
            // The client is told the new selected slot, and the menu is synced so it shows the
            // swap.
            player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(dest));
            player.f_36095_.m_38946_();
            player.m_213846_(Component.m_237115_("islander.velvarix.netmaker.rod_moved")
                    .m_130940_(ChatFormatting.AQUA));
        } else {
            long wait = spareWait(player);
            if (wait > 0) {
                player.m_5661_(Component.m_237110_("islander.velvarix.netmaker.rod_wait",
                        Units.duration(Math.max(1L, (wait + 59_999L) / 60_000L) * 60L)
                ).m_130940_(ChatFormatting.GRAY), true);
                // Still true, because the player was handled and shown the wait.
                return true;
            }
            // Marked before giving, so the cooldown starts even if the rod drops to the ground.
            markSpare(player);
            give(player, Rig.basic(new ItemStack(FCItems.ROD_DRIFTWOOD.get())));
            player.m_213846_(Component.m_237115_("islander.velvarix.netmaker.rod_spare")
                    .m_130940_(ChatFormatting.AQUA));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8f, 1.0f);
        return true;
    }

    /** Milliseconds until the next spare rod, or 0 when one is due now. */
    public static long spareWait(ServerPlayer player) {
        long last = persisted(player).m_128454_(SPARE_KEY);
        // A missing stamp reads as 0, meaning a rod is due now.
        return last <= 0 ? 0 : Math.max(0, last + SPARE_COOLDOWN_MS - System.currentTimeMillis());
    }

    public static void markSpare(ServerPlayer player) {
        persisted(player).m_128356_(SPARE_KEY, System.currentTimeMillis());
    }

    /** The {@code PlayerPersisted} sub-tag of the player's persistent data, created if missing. */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    /** Give an item, dropping it at the player's feet if their inventory is full. */
    private static void give(ServerPlayer player, ItemStack stack) {
        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }
}
