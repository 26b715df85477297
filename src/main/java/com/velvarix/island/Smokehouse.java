package com.velvarix.island;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.FishMarket;
import com.velvarix.fish.FishStack;
import com.velvarix.location.LocationManager;
import com.velvarix.progression.GoalTracker;
import com.velvarix.registry.FCItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;

/** The smokehouse: on a timer, sells one cargo fish at a premium. */
public final class Smokehouse {

    /** Offline catch-up counts at most 8 hours away. */
    private static final long CATCH_UP_MS = 8L * 60 * 60 * 1000;

    /** Idle ticks accumulated before the player is told the hold has no fish. */
    private static final int IDLE_NOTICE_TICKS = 40 * 60;

    /** Lifetime smoked-fish counter for the first-smoke hint. */
    private static final String COUNT_KEY = "VelvaRixSmokehouseCount";
    /** Persisted idle accumulator. */
    private static final String IDLE_KEY = "VelvaRixSmokehouseIdle";

    private Smokehouse() {
    }

    /** Advances the smokehouse timer — a no-op until the house is built. */
    public static void tick(ServerPlayer player, PlayerProgress progress) {
        int level = progress.islandLevel(IslandUpgrade.SMOKEHOUSE);
        int interval = IslandUpgrade.smokehouseInterval(level);
        // A negative interval means level 0, so there is no house and the timer is left alone.
        if (interval < 0) return;

        int timer = progress.smokehouseTimer() - 1;
        if (timer > 0) {
            progress.setSmokehouseTimer(timer);
            return;
        }
        // The timer resets before the hold is checked, so an empty hold still waits a full cycle.
        progress.setSmokehouseTimer(interval);

        ItemStackHandler cargo = progress.cargo();
        int slots = progress.ship().cargoSlots();
        for (int i = 0; i < slots; i++) {
            ItemStack stack = cargo.getStackInSlot(i);
            if (!FishStack.isFish(stack)) continue;
            // Market value is floored at 1 so the premium always pays something.
            long market = Math.max(1L, FishMarket.sell(player, stack));
            long payout = Math.max(1L, Math.round(market * IslandUpgrade.smokehousePremium(level)));
            Component name = stack.m_41786_();

            // The slot is emptied before the keep roll so keepSmoked may place a smoked fish back
            // into it.
            cargo.setStackInSlot(i, ItemStack.f_41583_);
            progress.addCoins(payout);
            FishMarket.sync(player);

            // Keep succeeds only if the roll passes and a smoked fish actually fits.
            boolean kept = player.m_217043_().m_188503_(100) < IslandUpgrade.smokehouseKeepChance(level)
                    && keepSmoked(cargo, slots, i);
            player.m_5661_(Component.m_237110_(kept ? "message.velvarix.smokehouse_kept" : "message.velvarix.smokehouse",
                    name, payout, payout - market).m_130940_(ChatFormatting.DARK_AQUA), true);

            int total = player.getPersistentData().m_128451_(COUNT_KEY) + 1;
            player.getPersistentData().m_128405_(COUNT_KEY, total);
            // Only the very first smoke ever shows the hint.
            if (total == 1) {
                player.m_213846_(Component.m_237115_("message.velvarix.smokehouse_first")
                        .m_130940_(ChatFormatting.DARK_AQUA));
            }
            GoalTracker.check(player);
            // One fish per cycle: the first fish slot ends the tick.
            return;
        }
        // No fish in the hold this cycle: on the islands, tell the player once enough idle
        // time has built up; elsewhere reset the accumulator.
        if (!player.m_9236_().m_46472_().equals(LocationManager.ISLANDS)) {
            player.getPersistentData().m_128405_(IDLE_KEY, 0);
            return;
        }
        // Each empty cycle adds its interval: at 600 ticks, the notice comes on the 4th empty
        // cycle (2400 ticks).
        int idle = player.getPersistentData().m_128451_(IDLE_KEY) + interval;
        if (idle < IDLE_NOTICE_TICKS) {
            player.getPersistentData().m_128405_(IDLE_KEY, idle);
            return;
        }
        player.getPersistentData().m_128405_(IDLE_KEY, 0);
        player.m_5661_(Component.m_237115_("message.velvarix.smokehouse_idle").m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Sells the fish the smokehouse would have sold while the player was away (capped), one fish
     * per cycle, with the same premium and keep roll as live. Empty hold or no house → nothing.
     *
     * @return {fishSold, coinsGained}
     */
    public static long[] catchUp(ServerPlayer player, PlayerProgress progress, long awayMs) {
        int level = progress.islandLevel(IslandUpgrade.SMOKEHOUSE);
        int interval = IslandUpgrade.smokehouseInterval(level);
        if (interval < 0 || awayMs <= 0) return new long[]{0, 0};
        // Each cycle lasts interval × 50 ms: 8 h away at 600 ticks gives 28800000 / 30000 = 960
        // cycles.
        long cycles = Math.min(awayMs, CATCH_UP_MS) / (interval * 50L);

        ItemStackHandler cargo = progress.cargo();
        int slots = progress.ship().cargoSlots();
        long sold = 0, earned = 0;
        // Stops at the cycle budget or the end of the hold, whichever comes first.
        for (int i = 0; i < slots && sold < cycles; i++) {
            ItemStack stack = cargo.getStackInSlot(i);
            if (!FishStack.isFish(stack)) continue;
            long market = Math.max(1L, FishMarket.sell(player, stack));
            long payout = Math.max(1L, Math.round(market * IslandUpgrade.smokehousePremium(level)));
            cargo.setStackInSlot(i, ItemStack.f_41583_);
            progress.addCoins(payout);
            if (player.m_217043_().m_188503_(100) < IslandUpgrade.smokehouseKeepChance(level)) {
                keepSmoked(cargo, slots, i); // slot just emptied, so the keep always has a home
            }
            sold++;
            earned += payout;
        }
        if (sold > 0) {
            // The first-smoke hint is not shown here even when this reaches the first smoke.
            player.getPersistentData().m_128405_(COUNT_KEY,
                    player.getPersistentData().m_128451_(COUNT_KEY) + (int) sold);
            FishMarket.sync(player);
            GoalTracker.check(player);
        }
        return new long[]{sold, earned};
    }

    /** Keep a smoke: stack onto an existing smoked-fish stack with room, else put it into the
     *  slot just emptied. Returns false if neither is possible. */
    private static boolean keepSmoked(ItemStackHandler cargo, int slots, int emptied) {
        ItemStack smoked = new ItemStack(FCItems.SMOKED_FISH.get());
        for (int s = 0; s < slots; s++) {
            ItemStack have = cargo.getStackInSlot(s);
            // Fills an existing smoked stack before falling back to the emptied slot.
            if (ItemStack.m_150942_(have, smoked) && have.m_41613_() < have.m_41741_()) {
                have.m_41769_(1);
                cargo.setStackInSlot(s, have);
                return true;
            }
        }
        // False when the emptied slot has been refilled, so no stack is overwritten.
        if (!cargo.getStackInSlot(emptied).m_41619_()) return false;
        cargo.setStackInSlot(emptied, smoked);
        return true;
    }
}
