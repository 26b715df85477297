package com.velvarix.social;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Fishing beside other people pays, and bringing a friend in pays you both.
 *
 * <b>Together.</b> Fishing near friends or company mates yields a little more: {@link #valueBonus} returns a
 * fraction on top of the catch value.
 *
 * <b>Bring-a-friend.</b> When a newcomer befriends a longer-standing player, that player becomes their inviter.
 * As the newcomer reaches playtime and freed-harbour milestones, both of them receive coins and premium currency.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Together {

    /** Other people further away than this do not count as working a water together. */
    private static final double REACH = 40.0;
    /** A newcomer counts for only their first three hours of play. */
    private static final long NEWCOMER_TICKS = 20L * 60 * 60 * 3;

    /** The persistent-data key the pairing lives under. */
    private static final String KEY = "FcInvite";

    /** How many friends or company mates were near each player at the last check. */
    private static final java.util.Map<UUID, Integer> NEAR = new java.util.concurrent.ConcurrentHashMap<>();

    private Together() {
    }

    /** Catch value bonus for the friends or company mates nearby. */
    public static float valueBonus(Player player) {
        int near = NEAR.getOrDefault(player.m_20148_(), 0);
        // One companion gives 8%, two give 14%, three or more cap at 18%.
        return near <= 0 ? 0 : near == 1 ? 0.08F : near == 2 ? 0.14F : 0.18F;
    }

    /**
     * Other non-spectators in the same level within {@link #REACH} who are friends or in the same company.
     */
    private static int countNear(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        Company clan = Companies.get(server).of(player.m_20148_());
        int count = 0;
        for (ServerPlayer other : player.m_284548_().m_6907_()) {
            // Distances are compared squared, so REACH of 40 blocks tests against 1600.
            if (other == player || other.m_5833_() || other.m_20280_(player) > REACH * REACH) continue;
            // Company membership or friendship counts alone; a player who is both still counts
            // once.
            boolean kin = clan != null && clan.has(other.m_20148_())
                    || com.velvarix.social.Friends.are(server, player.m_20148_(), other.m_20148_());
            if (kin) count++;
        }
        return count;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Remainder 17 spreads the nearby count away from other work done on round tick counts; it
        // runs every 40 ticks.
        if (player.f_19797_ % 40 == 17) { // two seconds, out of step
            int was = NEAR.getOrDefault(player.m_20148_(), 0);
            int now = countNear(player);
            if (now != was) {
                // Zero counts are removed rather than stored, keeping the map to players who
                // currently have company.
                if (now <= 0) NEAR.remove(player.m_20148_()); else NEAR.put(player.m_20148_(), now);
                // Only a rise is announced, so people walking away brings no message.
                if (now > was) {
                    player.m_5661_(Component.m_237110_("together.velvarix.on",
                                    Math.round(valueBonus(player) * 100)).m_130940_(ChatFormatting.AQUA), true);
                }
            }
        }

        /* The invite milestones are checked once a minute, not on sight of a fish. */
        if (player.f_19797_ % 1200 == 33) milestones(player);
    }

    // === the invite =======================================================================================

    /** The invite record, kept in the player's own persisted data. */
    private static CompoundTag data(Player player) {
        CompoundTag persisted = player.getPersistentData();
        // Both nested tags are created on first use, so data() never returns null and writes stick
        // to the player.
        if (!persisted.m_128441_("PlayerPersisted")) persisted.m_128365_("PlayerPersisted", new CompoundTag());
        CompoundTag root = persisted.m_128469_("PlayerPersisted");
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }

    private static long played(ServerPlayer player) {
        return player.m_8951_().m_13015_(net.minecraft.stats.Stats.f_12988_
                .m_12902_(net.minecraft.stats.Stats.f_144255_));
    }

    /**
     * Called when two players become friends.
     *
     * @param a a player on either side of a fresh friendship
     * @param b the other one
     */
    public static void onFriends(ServerPlayer a, ServerPlayer b) {
        if (a == null || b == null) return;
        /* The one who has played for less of the game is the newcomer; the other brought them. */
        ServerPlayer newcomer = played(a) <= played(b) ? a : b;
        ServerPlayer inviter = newcomer == a ? b : a;
        // Past three hours played, a new friendship no longer sets up an invite.
        if (played(newcomer) > NEWCOMER_TICKS) return;

        CompoundTag mine = data(newcomer);
        // An inviter is set once; later friendships never replace them.
        if (mine.m_128403_("by")) return; // already sorted them out
        mine.m_128362_("by", inviter.m_20148_());
        mine.m_128359_("byName", inviter.m_36316_().getName());

        newcomer.m_213846_(Component.m_237110_("together.velvarix.invited_you",
                inviter.m_36316_().getName()).m_130940_(ChatFormatting.AQUA));
        inviter.m_213846_(Component.m_237110_("together.velvarix.you_invited",
                newcomer.m_36316_().getName()).m_130940_(ChatFormatting.AQUA));
        com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] invites: {} brought {}",
                inviter.m_36316_().getName(), newcomer.m_36316_().getName());
    }

    // --- the steps: { inviter coins, inviter premium, newcomer coins, newcomer premium } -----------------
    private static final long[][] STEPS = {
            { 3000,  0, 1500,  0 },
            { 6000, 25, 3000, 10 },
            { 12000, 25, 5000, 15 },
    };

    private static void milestones(ServerPlayer player) {
        CompoundTag mine = data(player);
        if (!mine.m_128403_("by")) return;
        // steps is a bitmask: bit i set means STEPS[i] has been paid.
        int done = mine.m_128451_("steps");

        com.velvarix.capability.PlayerProgress progress = com.velvarix.capability.FCCapabilities.get(player);
        int harbours = progress.freedHarbours().size();
        // Conditions in order: one hour played, one freed harbour, three freed harbours. Several
        // may be met at once and all pay in the same pass.
        boolean[] met = { played(player) >= 20L * 60 * 60, harbours >= 1, harbours >= 3 };

        for (int i = 0; i < STEPS.length; i++) {
            if ((done & (1 << i)) != 0 || !met[i]) continue;
            done |= (1 << i);
            // The bit is stored before any payout, so a step is marked done even if a grant below
            // throws.
            mine.m_128405_("steps", done);

            long[] step = STEPS[i];
            progress.addBonusCoins(step[2]);
            if (step[3] > 0) {
                com.velvarix.economy.Premium.grant(player.m_20148_(), step[3], "invite_newcomer", "step" + i);
            }
            com.velvarix.capability.FCCapabilities.sync(player, progress);

            player.m_213846_(Component.m_237110_("together.velvarix.step_you", i + 1,
                    com.velvarix.Units.grouped(step[2]), step[3], mine.m_128461_("byName"))
                    .m_130940_(ChatFormatting.GOLD));

            UUID by = mine.m_128342_("by");
            // Premium for the inviter is granted by UUID, so it pays whether or not the inviter is
            // online.
            if (step[1] > 0) com.velvarix.economy.Premium.grant(by, step[1], "invite", player.m_36316_().getName() + "#" + i);

            ServerPlayer inviter = player.f_8924_.m_6846_().m_11259_(by);
            if (inviter != null) {
                payInviter(inviter, step[0], player.m_36316_().getName(), i, step[1]);
            } else {
                // Only the coins and the message wait for an offline inviter; the premium was
                // already granted above.
                Pending.get(player.f_8924_).add(by, step[0], player.m_36316_().getName(), i, step[1]);
            }
        }
    }

    private static void payInviter(ServerPlayer inviter, long coins, String newcomer, int step, long beans) {
        com.velvarix.capability.PlayerProgress progress = com.velvarix.capability.FCCapabilities.get(inviter);
        progress.addBonusCoins(coins);
        com.velvarix.capability.FCCapabilities.sync(inviter, progress);
        inviter.m_213846_(Component.m_237110_("together.velvarix.step_inviter",
                newcomer, step + 1, com.velvarix.Units.grouped(coins), beans).m_130940_(ChatFormatting.GOLD));
        inviter.m_6330_(net.minecraft.sounds.SoundEvents.f_12275_, net.minecraft.sounds.SoundSource.MASTER, 0.6F, 1.2F);
    }

    /** Pay any invites that completed while the inviter was offline. */
    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Pending pending = Pending.get(player.f_8924_);
        // take() removes the entries, so each pending reward is paid on one login only.
        CompoundTag mine = pending.take(player.m_20148_());
        if (mine == null) return;
        // Every finished step of every newcomer is paid in turn, since each lives under its own
        // key.
        for (String key : mine.m_128431_()) {
            CompoundTag entry = mine.m_128469_(key);
            payInviter(player, entry.m_128454_("c"), entry.m_128461_("f"), entry.m_128451_("s"), entry.m_128454_("p"));
        }
    }

    @SubscribeEvent
    public static void onLogout(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        NEAR.remove(event.getEntity().m_20148_());
    }

    /**
     * A ledger of rewards waiting for an inviter who is offline, saved with the overworld.
     */
    public static final class Pending extends net.minecraft.world.level.saveddata.SavedData {
        private static final String NAME = "velvarix_invite_rewards";

        private final java.util.Map<UUID, CompoundTag> waiting = new java.util.HashMap<>();

        static Pending get(MinecraftServer server) {
            // Stored with the overworld, so the ledger exists even with no fishing world loaded.
            return server.m_129783_().m_8895_().m_164861_(Pending::load, Pending::new, NAME);
        }

        void add(UUID inviter, long coins, String newcomer, int step, long beans) {
            CompoundTag list = waiting.computeIfAbsent(inviter, k -> new CompoundTag());
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("c", coins);
            entry.m_128359_("f", newcomer);
            entry.m_128405_("s", step);
            entry.m_128356_("p", beans);
            // Keyed by newcomer name and step, so re-adding the same step overwrites rather than
            // duplicates.
            list.m_128365_(newcomer + "#" + step, entry);
            // Marks the data dirty so the change is written at the next save.
            m_77762_();
        }

        CompoundTag take(UUID inviter) {
            CompoundTag mine = waiting.remove(inviter);
            if (mine != null) m_77762_();
            return mine;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            for (var e : waiting.entrySet()) tag.m_128365_(e.getKey().toString(), e.getValue());
            return tag;
        }

        static Pending load(CompoundTag tag) {
            Pending p = new Pending();
            for (String key : tag.m_128431_()) {
                try {
                    // Keys that do not parse as UUIDs are skipped silently.
                    p.waiting.put(UUID.fromString(key), tag.m_128469_(key));
                } catch (IllegalArgumentException ignored) {
                }
            }
            return p;
        }
    }
}
