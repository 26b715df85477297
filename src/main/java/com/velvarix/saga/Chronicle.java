package com.velvarix.saga;

import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Prices;
import com.velvarix.feed.FeedKind;
import com.velvarix.registry.FCItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Track three: the Chronicle.
 *
 * <ul>
 *   <li><b>Log pages</b> — {@value #LOG_PAGES} pages, each stored as a find
 *       keyed {@code log@<page>}.</li>
 *   <li><b>Revelations</b> — every {@value #REVEAL_STEP} relics, up to
 *       {@value #REVELATIONS} times, a revelation is shown in chat and paid
 *       out in coins, with an item for the later ones.</li>
 * </ul>
 */
public final class Chronicle {

    /** Relics per revelation. */
    public static final int REVEAL_STEP = 12;

    /** The number of revelations the story has. */
    public static final int REVELATIONS = 4;

    public static final int LOG_PAGES = 16;

    private Chronicle() {}

    // ---------- the number behind it all ----------

    /** Counts finds keyed with '@', leaving out log pages and revelation flags. */
    public static int relics(PlayerProgress progress) {
        int n = 0;
        for (String key : progress.finds()) {
            // indexOf <= 0 also skips keys starting with '@', so a find needs a non-empty prefix
            // before the '@' to count as a relic.
            if (key.indexOf('@') <= 0) continue; // keys without a '@' after the start don't count
            // Log pages and revelation flags share the find set and would otherwise inflate the
            // relic count that chapters and revelations read.
            if (key.startsWith("log@") || key.startsWith("reveal@")) continue;
            n++;
        }
        return n;
    }

    public static int logs(PlayerProgress progress) {
        int n = 0;
        for (String key : progress.finds()) {
            if (key.startsWith("log@")) n++;
        }
        return n;
    }

    public static String logKey(int page) { return "log@" + page; }

    /** A random page the player has not found yet, or -1 if the set is whole. */
    public static int nextLog(PlayerProgress progress, RandomSource random) {
        List<Integer> missing = new ArrayList<>();
        // Pages run 0..LOG_PAGES-1; keys outside that range are counted by logs but never offered
        // here.
        for (int i = 0; i < LOG_PAGES; i++) {
            if (!progress.hasFind(logKey(i))) missing.add(i);
        }
        // Random choice among the missing pages only, so repeated calls never return an owned
        // page.
        return missing.isEmpty() ? -1 : missing.get(random.m_188503_(missing.size()));
    }

    // ---------- revelations ----------

    /** Pays out the revelation once when the relic count lands exactly on a threshold. */
    static void collected(ServerPlayer player, PlayerProgress progress) {
        int total = relics(progress);
        // Fires only on exact multiples, e.g. 24 relics gives tier 2; if a count jumps past a
        // multiple that revelation is not paid here.
        if (total == 0 || total % REVEAL_STEP != 0) return;
        int tier = total / REVEAL_STEP;
        // Counts beyond 48 relics reach tier 5+ and pay nothing.
        if (tier > REVELATIONS) return;
        String key = "reveal@" + tier;
        // addFind failing means this tier's flag already exists, which keeps each revelation paid
        // once even if relics drop and rise again.
        if (!progress.addFind(key)) return;

        // Base amounts are scaled through Prices before paying and before being shown, so chat
        // shows the amount actually added.
        long reward = Prices.reward(switch (tier) {
            case 1 -> 2000L;
            case 2 -> 6000L;
            case 3 -> 12000L;
            default -> 30000L;
        });
        progress.addBonusCoins(reward);

        // Later revelations also hand over an item.
        if (tier == 2) {
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(FCItems.BACKPACK_MEDIUM.get()));
        }
        if (tier == 3) {
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(FCItems.BACKPACK_LARGE.get()));
        }
        // Uses REVELATIONS rather than 4, so the salvage gift follows the final tier if the count
        // changes.
        if (tier == REVELATIONS) {
            ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(FCItems.SALVAGE.get(), 40));
        }

        int gold = 0xF2C75C;
        MutableComponent line = Component.m_237119_()
            .m_7220_(Component.m_237113_("| ").m_130938_(s -> s.m_178520_(gold)))
            .m_7220_(Component.m_237110_("chronicle.velvarix.reveal_head", new Object[]{tier, REVELATIONS})
                .m_130938_(s -> s.m_178520_(gold)))
            .m_7220_(Component.m_237113_("\n   "))
            .m_7220_(Component.m_237115_("chronicle.velvarix.reveal." + tier + ".title")
                .m_130940_(ChatFormatting.WHITE))
            .m_7220_(Component.m_237113_("\n   "))
            .m_7220_(Component.m_237115_("chronicle.velvarix.reveal." + tier + ".text")
                .m_130938_(s -> s.m_178520_(0xE6DDC7).m_131155_(true)))
            .m_7220_(Component.m_237113_("\n   "))
            .m_7220_(Component.m_237110_("chronicle.velvarix.reveal_reward", new Object[]{Units.grouped(reward)})
                .m_130940_(ChatFormatting.GOLD));
        player.m_213846_(line.m_130938_(s -> s.m_131138_("fc:chat")));
        FeedKind.HARBOUR.send(player, Component.m_237115_("chronicle.velvarix.reveal." + tier + ".title"));
        player.m_284548_().m_5594_(null, player.m_20183_(),
            SoundEvents.f_11739_, SoundSource.PLAYERS,
            1f, 0.8f);
    }
}
