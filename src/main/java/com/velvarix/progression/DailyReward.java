package com.velvarix.progression;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Crate;
import com.velvarix.economy.Premium;
import com.velvarix.economy.Prices;
import com.velvarix.item.CrateKeyItem;
import com.velvarix.registry.FCItems;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The 7-day login track. The first week uses one table; every week after it
 * cycles through a second, richer one.
 */
public final class DailyReward {
    // Coin base for day one of a streak, growing per day up to the streak cap.
    private static final long BASE_COINS = 150;
    /**
     * Day 1 pays a base of 150 and day 14 pays 150 + 40 × 13 = 670; streaks beyond 14 keep the
     * day-14 base.
     */
    private static final long COINS_PER_DAY = 40;
    public static final int STREAK_CAP = 14;

    public enum Kind {
        COINS, GROUNDBAIT, SALVAGE, BOOST, PEARLS, CRATE, RICH_BAIT
    }

    /** One day's reward: what it is and how much of it. */
    public record Day(Kind kind, int amount) {
        public String titleKey() {
            return "daily.velvarix.kind." + kind.name().toLowerCase(java.util.Locale.ROOT);
        }

    }

    /** Week one. */
    private static final Day[] TABLE = {
        new Day(Kind.COINS, 10), new Day(Kind.GROUNDBAIT, 6), new Day(Kind.COINS, 15),
        new Day(Kind.SALVAGE, 10),
        new Day(Kind.COINS, 20), new Day(Kind.BOOST, 1), new Day(Kind.CRATE, 1)
    };
    /** Week two and every week after. */
    private static final Day[] TABLE_LATER = {
        new Day(Kind.COINS, 20), new Day(Kind.RICH_BAIT, 4), new Day(Kind.PEARLS, 10),
        new Day(Kind.COINS, 25), new Day(Kind.BOOST, 2), new Day(Kind.PEARLS, 20),
        new Day(Kind.CRATE, 2)
    };

    /** The reward for a 1-based streak day, cycling through the week. */
    public static Day dayFor(int streak) {
        // A streak of 0 or below counts as day 1. Days 1–7 read TABLE, and from day 8 on the week
        // cycles through TABLE_LATER, so day 8 is TABLE_LATER[0] and day 15 is also
        // TABLE_LATER[0].
        int d = Math.max(1, streak) - 1;
        int i = Math.floorMod(d, WEEK);
        return d < WEEK ? TABLE[i] : TABLE_LATER[i];
    }

    /** 0-based day of the week a streak lands on. */
    public static int slotFor(int streak) {
        return Math.floorMod(Math.max(1, streak) - 1, WEEK);
    }

    public static final int WEEK = 7;

    /** The first week's rewards in order, for read-out. */
    public static Day[] week() {
        return TABLE.clone();
    }

    /** Scaled coin value of a coin-paying day at a streak (0 for item days). */
    public static long coinsFor(int streak, Day day) {
        // Item days pay no coins here. Their amount is an item count, not the tenths multiplier
        // used for coin days.
        if (day.kind() != Kind.COINS && day.kind() != Kind.PEARLS && day.kind() != Kind.CRATE) return 0;
        long base = BASE_COINS + COINS_PER_DAY * (Math.min(STREAK_CAP, Math.max(1, streak)) - 1);
        // COINS: the table stores a tenths multiplier (10 = x1.0). PEARLS and
        // CRATE days pay a fixed x3.0.
        int tenths = (day.kind() == Kind.PEARLS || day.kind() == Kind.CRATE) ? 30 : day.amount();
        // For example a COINS day with amount 15 on streak 3 gives 230 × 15 / 10 = 345 before
        // Prices.reward; a PEARLS day on the same streak gives 230 × 3 = 690.
        return Prices.reward(base * tenths / 10);
    }

    private DailyReward() {}

    public static boolean ready(ServerPlayer player) {
        return FCCapabilities.get(player).dailyReady(System.currentTimeMillis());
    }

    /** Claims the next day if ready; returns true on success. */
    public static boolean claim(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        // claimDaily decides readiness and advances the streak, so the dailyStreak() read below is
        // already the new day.
        if (!progress.claimDaily(System.currentTimeMillis())) return false;

        int streak = progress.dailyStreak();
        Day day = dayFor(streak);
        long coins = coinsFor(streak, day);
        if (coins > 0) progress.addCoins(coins);

        ItemStack stack = switch (day.kind()) {
            case GROUNDBAIT -> new ItemStack(FCItems.GROUNDBAIT.get(), day.amount());
            case SALVAGE -> new ItemStack(FCItems.SALVAGE.get(), day.amount());
            // Boost days hand out luck boosts.
            case BOOST -> new ItemStack(FCItems.BOOSTS.get(BoostType.LUCK).get(), day.amount());
            case RICH_BAIT -> new ItemStack(FCItems.GROUNDBAIT_RICH.get(), day.amount());
            // A key to the cheapest crate.
            case CRATE -> CrateKeyItem.of(Crate.cheapest()).m_255036_(day.amount());
            // Coin and pearl days produce the empty stack, so no item is given and the item name
            // is left null.
            case COINS, PEARLS -> ItemStack.f_41583_;
        };
        Component granted = stack.m_41619_() ? null : stack.m_41786_().m_6881_();
        int grantedCount = stack.m_41613_();
        if (!stack.m_41619_()) give(player, stack);

        // Pearls go to the premium ledger, keyed by the streak day.
        if (day.kind() == Kind.PEARLS) {
            // The ledger reason carries the streak number, so each claim day gets its own entry.
            Premium.grant(player.m_20148_(), day.amount(),
                    "daily", "week_" + streak);
        }

        // The item message is used only on a day that pays no coins and gives an item; in practice
        // that means groundbait, salvage, boost and rich-bait days.
        MutableComponent msg = coins > 0 || granted == null
                ? Component.m_237110_("daily.velvarix.claimed", new Object[]{coins, streak})
                : Component.m_237110_("daily.velvarix.claimed_item",
                        new Object[]{granted, grantedCount, streak});
        player.m_213846_(msg.m_130940_(ChatFormatting.GOLD));
        boolean premium = day.kind() == Kind.PEARLS || day.kind() == Kind.CRATE;
        if (day.kind() == Kind.PEARLS) {
            player.m_213846_(Component.m_237110_("daily.velvarix.pearls", new Object[]{day.amount()})
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // A crate key always names the crate it opens.
        if (day.kind() == Kind.CRATE) {
            player.m_213846_(Component.m_237110_("daily.velvarix.crate",
                    new Object[]{Component.m_237115_(Crate.cheapest().translationKey())})
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Pearl and crate days play a higher-pitched sound.
        player.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS,
            0.6F, premium ? 1.6F : 1.2F);
        FCCapabilities.sync(player);
        return true;
    }

    /** Hand the item over, spilling any overflow at the player's feet. */
    private static void give(ServerPlayer player, ItemStack stack) {
        ItemHandlerHelper.giveItemToPlayer(player, stack);
    }

    /** The streak number the next claim would carry (for previews). */
    public static int nextStreak(PlayerProgress progress) {
        // A lapsed streak previews as day 1, matching what the next claim would restart at.
        return progress.dailyStreakAlive(System.currentTimeMillis()) ? progress.dailyStreak() + 1 : 1;
    }

    /** Scaled coin value of the next claim. */
    public static long previewCoins(ServerPlayer player) {
        PlayerProgress progress = FCCapabilities.get(player);
        int next = nextStreak(progress);
        return coinsFor(next, dayFor(next));
    }
}
