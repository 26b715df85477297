package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.duel.Spleef;
import com.velvarix.island.HomePond;
import com.velvarix.island.Smokehouse;
import com.velvarix.progression.Contract;
import com.velvarix.progression.DailyReward;
import com.velvarix.sea.SeaTitans;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Welcome back.
 *
 * Collects what happened while the player was away into one card, computed
 * once, shortly after login. It is only sent when the player was away long
 * enough or the date (Moscow time) has turned since the last card.
 *
 * The numbers are worked out here on the server and sent ready, and the
 * progress they touched is marked dirty and synced before the card goes out.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class WelcomeBack {
    private WelcomeBack() {
    }

    private static final String LEFT_KEY = "VelvaRixLeftAt";
    private static final String DAY_KEY = "VelvaRixWelcomeDay";
    /** Gone less than this and nothing is shown — short trips don't warrant a card. */
    private static final long AWAY_MS = 20 * 60_000L;
    /** Ticks to wait after login before the card is built. */
    private static final int DELAY = 100;
    private static final ZoneId MSK = ZoneId.of("Europe/Moscow");

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The timestamp lives in persistent data, so it survives the logout and is read back by
        // the next login.
        player.getPersistentData().m_128356_(LEFT_KEY, System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // A key that was never written reads as 0, which the check below treats as a first join.
        long left = player.getPersistentData().m_128454_(LEFT_KEY);
        // A very first join has nothing to welcome anyone back from.
        if (left <= 0) return;

        MinecraftServer server = player.f_8924_;
        // The card is scheduled DELAY ticks ahead of the current tick count, so login has settled
        // before anything is computed or sent.
        server.m_6937_(new TickTask(server.m_129921_() + DELAY, () -> {
            // The player may have disconnected during the delay; the task still holds the old
            // player object.
            if (player.m_9232_()) return;
            try {
                // Away time is measured when the task runs, so it includes the DELAY ticks,
                // roughly five seconds at 20 ticks per second.
                greet(player, System.currentTimeMillis() - left);
            } catch (RuntimeException e) {
                VelvaRix.LOGGER.warn("[VelvaRix] welcome card for {} failed",
                    player.m_36316_().getName(), e);
            }
        }));
    }

    private static void greet(ServerPlayer player, long away) {
        PlayerProgress progress = FCCapabilities.get(player);
        String today = LocalDate.now(MSK).toString();
        // A missing day key reads as a string that never equals a date, so the first card counts
        // as a new day.
        boolean newDay = !today.equals(player.getPersistentData().m_128461_(DAY_KEY));
        // Both conditions are needed to skip: 20 minutes away on the same Moscow day still gets a
        // card, and so does any return on a new day.
        if (away < AWAY_MS && !newDay) return;

        // The day is stamped before any catch-up runs, so a failure further down still counts as
        // today's card.
        player.getPersistentData().m_128359_(DAY_KEY, today);

        CompoundTag out = new CompoundTag();
        out.m_128356_("away", away);
        out.m_128379_("newDay", newDay);

        // ---- the work that happened while they were gone ------------------
        // Each of these is computed here, server-side, and credited before
        // anything is shown.
        long[] smoked = Smokehouse.catchUp(player, progress, away);
        if (smoked[0] > 0) {
            out.m_128356_("smokedFish", smoked[0]);
            out.m_128356_("smokedCoins", smoked[1]);
        }
        int born = HomePond.breed(player, true);
        if (born > 0) out.m_128405_("born", born);

        if (DailyReward.ready(player)) {
            out.m_128405_("dailyDay", DailyReward.nextStreak(progress));
        }

        // An order counts as open only when it is neither claimed nor done, so finished but
        // unclaimed orders are not counted.
        int open = 0;
        List<Contract> orders = Contract.forDay(progress.contractDay(), progress.contractPool(),
            player.m_20148_(), progress);
        for (int i = 0; i < orders.size(); i++) {
            if (!progress.contractClaimed(i)
                && !orders.get(i).done(progress.contractProgress(i))) open++;
        }
        if (open > 0) out.m_128405_("orders", open);

        CompoundTag titan = SeaTitans.status();
        // A titan that is up takes precedence over the clock for the next one; the card never
        // carries both.
        if (titan.m_128441_("kind")) out.m_128359_("titanUp", titan.m_128461_("kind"));
        else if (titan.m_128441_("clock")) out.m_128359_("titanAt", titan.m_128461_("clock"));

        int spleef = Spleef.minutesToAuto(player.f_8924_);
        // A negative value from minutesToAuto leaves spleef off the card.
        if (spleef >= 0) out.m_128405_("spleef", spleef);

        // Progress is saved and synced before the card is sent, so the client already holds the
        // credited values when it shows them.
        progress.markDirty();
        FCCapabilities.sync(player);
        Acts.send(player, "welcome", out);
    }
}
