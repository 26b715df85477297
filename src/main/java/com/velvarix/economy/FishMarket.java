/*
 * Tracks a sale load per player and fish species that lowers the price of further sales and fades
 * over time. Each load and its last update time sit in the player's persistent data. sell and
 * quote fade the load to the current moment, then price each fish in turn while adding one per
 * fish; only sell stores the result. sync sends the faded loads through Acts, drops those that
 * have almost faded away, and runs on login.
 */
package com.velvarix.economy;

import com.velvarix.fish.FishStack;
import com.velvarix.server.Acts;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class FishMarket {
    private static final String KEY = "FcFishMarket";
    // Each fish of a species sold adds one to its load, and the price factor is
    // 1 / (1 + STEP * load), never below FLOOR. The load halves every 15 minutes.
    public static final double STEP = 0.0225;
    /**
     * The floor is reached once the load passes about 82.5, since 1 / (1 + 0.0225 × 82.5) is close
     * to 0.35.
     */
    public static final double FLOOR = 0.35;
    public static final long HALF_LIFE_MS = 1_000L * 60 * 15;

    private FishMarket() {
    }

    /**
     * Creates the PlayerPersisted and FcFishMarket compounds when they are absent and returns the
     * inner one, so writes to it go into the player's data.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        if (!persisted.m_128441_(KEY)) {
            persisted.m_128365_(KEY, new CompoundTag());
        }
        return persisted.m_128469_(KEY);
    }

    private static double loadNow(CompoundTag entry, long now) {
        double load = entry.m_128459_("l");
        long at = entry.m_128454_("t");
        // An entry with no positive load or timestamp counts as no load.
        if (load <= 0 || at <= 0) {
            return 0;
        }
        // A clock that has gone back gives zero halves; e.g. a load of 8 after 30 minutes is 8 ×
        // 0.5² = 2.
        double halves = Math.max(0, (double) (now - at) / HALF_LIFE_MS);
        return load * Math.pow(0.5, halves);
    }

    public static double factorOfLoad(double load) {
        // Negative loads count as zero; a load of 10 gives 1 / 1.225 ≈ 0.816.
        return Math.max(FLOOR, 1.0 / (1.0 + STEP * Math.max(0, load)));
    }

    // The price factor of a species right now: 1.0 when it has no load.
    public static double factor(ServerPlayer player, ResourceLocation species) {
        if (species == null) {
            return 1.0;
        }
        // A null species gets no discount and no entry.
        CompoundTag entry = data(player).m_128469_(species.toString());
        return factorOfLoad(loadNow(entry, System.currentTimeMillis()));
    }

    // Sell the whole stack with the load updating after every fish.
    public static long sell(ServerPlayer player, ItemStack stack) {
        if (!FishStack.isFish(stack)) {
            return 0;
        }
        ResourceLocation species = FishStack.speciesId(stack);
        long each = FishStack.salePrice(stack);
        // Fish with no species are paid the flat price and add no load.
        if (species == null) {
            return each * stack.m_41613_();
        }
        CompoundTag all = data(player);
        String key = species.toString();
        CompoundTag entry = all.m_128469_(key);
        long now = System.currentTimeMillis();
        double load = loadNow(entry, now);
        long total = 0;
        for (int i = 0; i < stack.m_41613_(); i++) {
            // Each fish costs at least 1; e.g. with a base of 100 and no load, three fish pay 100,
            // 98 and 96, total 294.
            total += Math.max(1, Math.round(each * factorOfLoad(load)));
            load += 1;
        }
        entry.m_128347_("l", load);
        // The stored load is already faded to now, so saving now as its time restarts the decay
        // from here.
        entry.m_128356_("t", now);
        // Writing the entry back under its key keeps a species that had no entry before.
        all.m_128365_(key, entry);
        return total;
    }

    // The same payout without recording the sale.
    public static long quote(ServerPlayer player, ItemStack stack) {
        if (!FishStack.isFish(stack)) {
            return 0;
        }
        ResourceLocation species = FishStack.speciesId(stack);
        long each = FishStack.salePrice(stack);
        if (species == null) {
            return each * stack.m_41613_();
        }
        double load = loadNow(data(player).m_128469_(species.toString()), System.currentTimeMillis());
        long total = 0;
        // This loop must match sell's so the quoted amount equals the payout.
        for (int i = 0; i < stack.m_41613_(); i++) {
            total += Math.max(1, Math.round(each * factorOfLoad(load)));
            load += 1;
        }
        return total;
    }

    // Send the current loads to the client, dropping the ones that have faded away.
    public static void sync(ServerPlayer player) {
        CompoundTag all = data(player);
        CompoundTag out = new CompoundTag();
        long now = System.currentTimeMillis();
        // The keys are copied first because entries are removed while looping.
        for (String key : new ArrayList<>(all.m_128431_())) {
            double load = loadNow(all.m_128469_(key), now);
            if (load < 0.05) {
                // Removing here also drops the entry from the saved data, not just from the
                // message.
                all.m_128473_(key);
                continue;
            }
            CompoundTag e = new CompoundTag();
            e.m_128347_("l", load);
            // The load is already faded to now, so its age is zero.
            e.m_128356_("age", 0);
            out.m_128365_(key, e);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("m", out);
        // The half-life is sent with the loads so the receiver has the fade rate too.
        tag.m_128356_("half", HALF_LIFE_MS);
        Acts.send(player, "fish_market", tag);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are synced.
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player);
        }
    }
}
