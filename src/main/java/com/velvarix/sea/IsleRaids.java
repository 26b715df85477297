/*
 * Runs timed clan raids on sea isles. tryStart checks a bell use and opens a Raid with its own
 * boss bar. The server tick handler counts raiders and holders inside the zone once per second,
 * and finish settles the outcome. Active raids live in RAIDS keyed by isle, so each isle has at
 * most one raid at a time. finish stamps RESTED, which tryStart reads to refuse new raids during
 * the rest window. An operator command sets an isle's holder directly.
 */
package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.feed.FeedKind;
import com.velvarix.registry.FCItems;
import com.velvarix.social.ClanRewards;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Isle raids: a clan rings the bell of an isle held by another clan and has to
 * keep its members near the bell until the timer runs out. If no holders are
 * in the zone at the end, the raiders take the isle and part of the holders'
 * coffers (capped by the isle's tier); otherwise the raid fails.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class IsleRaids {
    /** Defend window: 3000 ticks = 150 s. */
    private static final long RAID_TICKS = 3000L;
    /** After a raid ends the isle rests; new raids inside this time are refused. */
    private static final long REST_MS = 30L * 60_000;
    /** Horizontal radius around the bell in which players count for the raid. */
    private static final double ZONE = 35.0;

    /**
     * started is the server tick count when the raid opened; the tick handler measures the raid's
     * age against it, and bar is owned by this raid until finish clears it.
     */
    private record Raid(SeaIslands.Isle isle, BlockPos bell, String raiders, String holders,
                        long started, ServerBossEvent bar) {}

    /**
     * Holds one entry per isle under raid; the tick handler removes entries through its iterator
     * before calling finish.
     */
    private static final Map<SeaIslands.Isle, Raid> RAIDS = new EnumMap<>(SeaIslands.Isle.class);
    /** Time the last raid per isle ended → rest clock (kept in memory like the raids). */
    private static final Map<SeaIslands.Isle, Long> RESTED = new EnumMap<>(SeaIslands.Isle.class);

    private IsleRaids() {}

    /**
     * Starts a raid on the isle if another clan holds it. Returns false when the
     * player's own clan holds the isle, true when the use was handled here.
     */
    public static boolean tryStart(ServerPlayer player, SeaIslands.Isle isle, BlockPos bell) {
        MinecraftServer server = player.f_8924_;
        String holder = SeaIslands.holderOf(server, isle.spot);
        Company mine = Companies.get(server).of(player);
        // The checks run in order: unheld isle, player without a clan, own isle, running raid,
        // then rest window. Each refusal tells the player why and still returns true.
        if (holder.isEmpty()) {   // nobody holds the isle
            player.m_5661_(Component.m_237115_("raid.velvarix.unheld")
                    .m_130940_(ChatFormatting.GRAY), true);
            return true;
        }
        if (mine == null) {
            player.m_5661_(Component.m_237115_("raid.velvarix.no_clan")
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        // Returning false lets the caller treat the bell use as something other than a raid.
        if (mine.name().equals(holder)) return false;   // own isle: the use is not consumed here
        if (RAIDS.containsKey(isle)) {
            player.m_5661_(Component.m_237115_("raid.velvarix.already")
                    .m_130940_(ChatFormatting.GOLD), true);
            return true;
        }
        long now = System.currentTimeMillis();
        Long rest = RESTED.get(isle);
        // The remaining rest is rounded up to whole minutes: with 10 min 1 s elapsed, 19 min 59 s
        // remain, and (1,199,000 + 59,999) / 60,000 gives 20.
        if (rest != null && now - rest < REST_MS) {
            player.m_5661_(Component.m_237110_("raid.velvarix.resting",
                    (REST_MS - (now - rest) + 59_999) / 60_000)
                    .m_130940_(ChatFormatting.GRAY), true);
            return true;
        }
        ServerBossEvent bar = new ServerBossEvent(
                Component.m_237110_("raid.velvarix.bar", mine.name(),
                        Component.m_237115_(isle.spot.nameKey()), holder),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        // The raid is registered before any notices go out, so a second bell use in the same tick
        // sees it as already running.
        RAIDS.put(isle, new Raid(isle, bell, mine.name(), holder, server.m_129921_(), bar));
        VelvaRix.LOGGER.info("[VelvaRix] sea: raid of {} on {} (held by {})",
                mine.name(), isle.spot.id(), holder);
        Component where = Component.m_237115_(isle.spot.nameKey()).m_130940_(ChatFormatting.AQUA);
        // Online holders get a red defend notice with the bell's coordinates and a sound. Other
        // players for whom OpenSea.at is true get a feed item. Raiders fall into the second
        // branch.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Company c = Companies.get(server).of(p);
            if (c != null && c.name().equals(holder)) {
                p.m_213846_(Component.m_237110_("raid.velvarix.defend", where, mine.name(),
                        bell.m_123341_(), bell.m_123343_()).m_130940_(ChatFormatting.RED));
                p.m_6330_(SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 0.7f, 1.0f);
            } else if (OpenSea.at(p)) {
                FeedKind.DROP.send(p, Component.m_237110_("raid.velvarix.news",
                        mine.name(), where, holder));
            }
        }
        player.m_284548_().m_5594_(null, bell,
                SoundEvents.f_12355_.m_203334_(), SoundSource.PLAYERS, 2.0f, 1.0f);
        return true;
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        // Requires permission level 2. The spot id is matched case-insensitively; the command
        // returns 1 on a match and 0 when no spot has that id.
        event.getDispatcher().register(Commands.m_82127_("isleraid")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("hold")
                        .then(Commands.m_82129_("spot", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.m_82981_(
                                        Arrays.stream(SeaSpot.values()).map(SeaSpot::id), b))
                                .executes(ctx -> {
                                    String id = StringArgumentType.getString(ctx, "spot");
                                    ServerPlayer player = ctx.getSource().m_81375_();
                                    for (SeaSpot spot : SeaSpot.values())
                                        if (spot.id().equalsIgnoreCase(id)) {
                                            // The issuing player becomes the captor, so their clan
                                            // ends up holding the spot.
                                            SeaIslands.captured(player, spot);
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(
                                                    "isle " + spot.id() + " -> "
                                                            + SeaIslands.holderOf(player.f_8924_, spot)), true);
                                            return 1;
                                        }
                                    return 0;
                                }))));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returns at once when no raid is active, so idle servers do no per-tick work here.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || RAIDS.isEmpty()) return;
        MinecraftServer server = event.getServer();
        if (server.m_129921_() % 20 != 0) return;   // runs once per second
        ServerLevel sea = OpenSea.level(server);
        Companies companies = Companies.get(server);
        // The iterator is used so finished raids can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<Raid> it = RAIDS.values().iterator();
        while (it.hasNext()) {
            Raid raid = it.next();
            int raiders = 0, holders = 0;
            ServerPlayer anyRaider = null;
            // If the sea level is missing, both counts stay zero, so the raid fails once it is
            // older than 200 ticks.
            if (sea != null) {
                double bx = raid.bell().m_123341_() + 0.5, bz = raid.bell().m_123343_() + 0.5;
                for (ServerPlayer p : sea.m_6907_()) {
                    double dx = p.m_20185_() - bx, dz = p.m_20189_() - bz;
                    double d2 = dx * dx + dz * dz;
                    // Uses squared horizontal distance from the bell block's centre, with no
                    // square root. A player at dx 20, dz 28 gives 1184, which is within 35² =
                    // 1225.
                    boolean in = p.m_6084_() && d2 <= ZONE * ZONE;
                    // The bar follows a wider 200-block radius than the scoring zone, so players
                    // approaching can see it before they count.
                    if (d2 < 200.0 * 200.0) raid.bar().m_6543_(p); else raid.bar().m_6539_(p);
                    if (!in) continue;
                    Company c = companies.of(p);
                    if (c == null) continue;
                    if (c.name().equals(raid.raiders())) { raiders++; anyRaider = p; }
                    else if (c.name().equals(raid.holders())) holders++;
                }
            }
            long age = server.m_129921_() - raid.started();
            // Progress runs from 1 down to 0; at age 1500 of 3000 ticks it is 0.5, and the max
            // keeps it from going below zero after the deadline.
            raid.bar().m_142711_(Math.max(0f, 1f - age / (float) RAID_TICKS));
            // The first 200 ticks act as a grace period so raiders can reach the zone. After that,
            // an empty zone ends the raid as a failure, even before the deadline.
            if (raiders == 0 && age > 200) {   // no raiders left in the zone
                it.remove();
                finish(server, raid, false, null);
            } else if (age >= RAID_TICKS) {
                it.remove();
                finish(server, raid, holders == 0 && raiders > 0, anyRaider);
            }
        }
    }

    /**
     * Unlike the tick count, this checks OpenSea.at instead of the per-tick liveness test, and it
     * is used only when handing out rewards.
     */
    private static boolean onGround(ServerPlayer p, Raid raid) {
        double dx = p.m_20185_() - (raid.bell().m_123341_() + 0.5);
        double dz = p.m_20189_() - (raid.bell().m_123343_() + 0.5);
        return OpenSea.at(p) && dx * dx + dz * dz <= ZONE * ZONE;
    }

    private static void finish(MinecraftServer server, Raid raid, boolean won, ServerPlayer captor) {
        raid.bar().m_7706_();
        VelvaRix.LOGGER.info("[VelvaRix] sea: raid of {} on {} {}",
                raid.raiders(), raid.isle().spot.id(), won ? "won" : "failed");
        // Stamped for both outcomes and before rewards, so the rest window always starts when the
        // raid ends.
        RESTED.put(raid.isle(), System.currentTimeMillis());
        Companies companies = Companies.get(server);
        Component where = Component.m_237115_(raid.isle().spot.nameKey()).m_130940_(ChatFormatting.AQUA);
        // Tier is floored at 1 so that the coffer cap and the rewards are never zero.
        int tier = Math.max(1, raid.isle().spot.tier());
        if (won && captor != null) {
            Company holders = companies.byName(raid.holders());
            Company raiders = companies.byName(raid.raiders());
            long take = 0;
            if (holders != null && raiders != null) {
                // Takes 15 % of the holders' coffers, capped at 2500 per tier. With 40,000 coffers
                // at tier 2, 6,000 is capped to 5,000; with 10,000 coffers it is 1,500.
                take = Math.min(Math.round(holders.coffers() * 0.15), 2500L * tier);
                // The deposit happens only if the withdrawal succeeds; otherwise take is reset to
                // 0 and the message reports nothing taken.
                if (take > 0 && holders.withdraw(take)) raiders.deposit(take);
                else take = 0;
            }
            // The isle changes hands even when no coffers could be moved.
            SeaIslands.captured(captor, raid.isle().spot);
            companies.m_77762_();
            // Every online player gets the win message. Only raiders still in the zone get 4 +
            // tier salvage and a 150 × tier reward, for example 7 items and 450 at tier 3.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                Company c = companies.of(p);
                if (c != null && c.name().equals(raid.raiders()) && onGround(p, raid)) {
                    ItemHandlerHelper.giveItemToPlayer(p, new ItemStack(FCItems.SALVAGE.get(),
                            4 + tier));
                    ClanRewards.victory(p, 150 * tier);   // raiders still in the zone get the reward
                }
                p.m_213846_(Component.m_237110_("raid.velvarix.won", raid.raiders(), where,
                        raid.holders(), Units.grouped(take)).m_130940_(ChatFormatting.GOLD));
            }
        } else {
            // Players without a clan get no message. Holders always hear that the raid was
            // repelled, but the 80 × tier reward goes only to those in the zone.
            for (ServerPlayer p : server.m_6846_().m_11314_()) {
                Company c = companies.of(p);
                if (c == null) continue;
                if (c.name().equals(raid.holders())) {
                    p.m_213846_(Component.m_237110_("raid.velvarix.repelled", where, raid.raiders())
                            .m_130940_(ChatFormatting.GREEN));
                    if (onGround(p, raid)) ClanRewards.victory(p, 80 * tier);
                } else if (c.name().equals(raid.raiders()))
                    p.m_213846_(Component.m_237110_("raid.velvarix.failed", where)
                            .m_130940_(ChatFormatting.RED));
            }
        }
    }
}
