/*
 * Runs a scheduled sea boss event on the server. A tick handler does its work only when
 * m_129921_() is a multiple of 100: it warns players before each even-hour slot, spawns one of
 * three titan kinds through spawn, and removes the titan once its hunt window plus a minute has
 * passed and nobody is near. The static fields active, activeKind, activeAt and bornAt describe
 * the single live titan and are reset together by clear. nextAt holds the next slot; it is
 * recomputed on spawn, and also by status and the command when it is still unset. onDamage adds up
 * per-player damage in DAMAGE, and onDeath removes that map and hands it to reward, which ranks
 * clans, pays the top three, gives a trophy and rolls loot.
 */
package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.Premium;
import com.velvarix.entity.titan.SeaTitan;
import com.velvarix.feed.FeedKind;
import com.velvarix.registry.FCEntities;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * The Great Hunt: a titan rises in the open sea and stays until its hunt time
 * runs out and nobody is near it.
 *
 * <p>It rises every two hours; the kind is picked at random from three.
 *
 * <p>Reward follows damage, by clan: the three clans that hurt it most share
 * pearls and coins by damage, and everyone who hurt it gets clan credit.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SeaTitans {

    private SeaTitans() {}

    /** Every two hours, 45 minutes to hunt. */
    private static final long EVERY_MS = 2L * 60 * 60_000;
    /**
     * The tick handler waits one extra minute past this (46 minutes in all) before removing a
     * titan, while status counts time left against this value alone.
     */
    private static final long HUNT_MS = 45 * 60_000;
    /** What it pays each of the three clans that hurt it most. */
    private static final long[] CLAN_PEARLS = {50, 30, 20};
    /**
     * Indexed by finishing place 0 to 2, parallel to CLAN_PEARLS; these base amounts pass through
     * Prices.reward before being paid.
     */
    private static final long[] CLAN_COINS = {24000, 12000, 6000};

    /** Moscow time, so the two-hour marks are the same wall clock everywhere. */
    private static final java.time.ZoneId ZONE = java.time.ZoneId.of("Europe/Moscow");
    /**
     * Wall-clock time of the current titan's rise, or -1 when none; the removal check requires it
     * to be positive.
     */
    private static long bornAt = -1;
    /**
     * The last warning sent, stored as nextAt * 100 + minutes, so each slot's 10-minute and
     * 1-minute warnings fire once apiece although the check repeats many times within each window.
     */
    private static long warned = -1;

    /**
     * Used both for random spawns and for command suggestions; spawn maps leviathan and megalodon
     * to their entities and any other word to the kraken.
     */
    private static final String[] KINDS = {"kraken", "leviathan", "megalodon"};

    /**
     * Titan UUID to attacker UUID to summed health taken; an entry is created by spawn or on the
     * first hit and removed on death.
     */
    private static final Map<UUID, Map<UUID, Float>> DAMAGE = new HashMap<>();

    /** When the next titan is due, in epoch milliseconds. */
    private static long nextAt = -1;
    /**
     * UUID of the live titan; null means no event is running, which lets warnings and spawning
     * proceed.
     */
    private static UUID active;
    private static String activeKind;
    private static BlockPos activeAt;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server.m_129921_() % 100 != 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // A slot more than five minutes overdue with no titan is skipped.
        if (nextAt < 0 || (nextAt <= now && active == null && now - nextAt > 5 * 60_000)) {
            // Also runs on the first call, when nextAt is -1. Example: if the 14:00 slot passes
            // while nobody is online, the spawn branch never runs, and at 14:05:01 nextAt jumps to
            // 16:00 instead of spawning late.
            nextAt = nextSlot(now);
        }
        // Without the sea level nothing below can run, though the schedule above is still kept up.
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return;
        }
        if (active != null) {
            // Past its hunt time with nobody near, the titan goes.
            Entity e = sea.m_8791_(active);
            // A dead entity that is still loaded is handled as if it were already gone.
            if (e != null && !e.m_6084_()) {
                e = null;
            }
            // Both must hold: more than HUNT_MS plus one minute since the rise, and either no
            // entity found or the m_45930_ lookup within 64.0 around it returning null. An
            // unloaded titan therefore ends the event as soon as time is up.
            if (bornAt > 0 && now - bornAt > HUNT_MS + 60_000
                    && (e == null || sea.m_45930_(e, 64.0) == null)) {
                if (e != null) {
                    e.m_146870_();
                }
                // The kind is read before clear() nulls activeKind, because the announcement still
                // needs it.
                String kind = activeKind;
                clear();
                announceAll(server, Component.m_237110_("titan.velvarix.gone",
                        Component.m_237115_("entity.velvarix." + kind).m_130940_(ChatFormatting.RED),
                        clock(nextAt)));
            }
            // While a titan is recorded, no warnings or spawns happen, whether or not it was
            // removed on this call.
            return;
        }
        // With m_11309_() at zero the slot just waits; once it is five minutes overdue the check
        // at the top skips it.
        if (server.m_6846_().m_11309_() == 0) {
            return;
        }
        long left = nextAt - now;
        if (left > 0) {
            // One warning at ten minutes and one at one minute.
            long mark = left <= 65_000 ? 1 : left <= 605_000 ? 10 : 0;
            if (mark > 0 && warned != nextAt * 100 + mark) {
                warned = nextAt * 100 + mark;
                for (ServerPlayer p : server.m_6846_().m_11314_()) {
                    FeedKind.ALERT.send(p, Component.m_237110_("titan.velvarix.soon", mark));
                }
            }
            return;
        }
        // Reached once left is zero or negative; a successful spawn sets a fresh nextAt, so this
        // fires once per slot.
        spawn(server, KINDS[sea.f_46441_.m_188503_(KINDS.length)], null);
    }

    /** The active titan and its time left, or when the next one is due. */
    public static net.minecraft.nbt.CompoundTag status() {
        // Fills next and clock when no titan is recorded, otherwise kind, x, z and left; left
        // counts down to the end of HUNT_MS, is clamped at 0, and is 0 when bornAt is unset.
        net.minecraft.nbt.CompoundTag t = new net.minecraft.nbt.CompoundTag();
        long now = System.currentTimeMillis();
        if (activeKind == null || activeAt == null) {
            if (nextAt < 0) {
                // Sets the shared schedule lazily, so a status call made before the first tick
                // still reports a real slot.
                nextAt = nextSlot(now);
            }
            t.m_128356_("next", Math.max(0, nextAt - now));
            t.m_128359_("clock", clock(nextAt));
        } else {
            t.m_128359_("kind", activeKind);
            t.m_128405_("x", activeAt.m_123341_());
            t.m_128405_("z", activeAt.m_123343_());
            t.m_128356_("left", bornAt > 0 ? Math.max(0, bornAt + HUNT_MS - now) : 0);
        }
        return t;
    }

    /** The next even hour, Moscow time. */
    private static long nextSlot(long now) {
        // Truncates to the top of the hour in ZONE, then steps forward to the next even hour.
        java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(now).atZone(ZONE)
                .withMinute(0).withSecond(0).withNano(0);
        // Always the next one, never the one already in progress.
        t = t.plusHours(t.getHour() % 2 == 0 ? 2 : 1);
        // Example: 13:20 truncates to 13:00, odd, plus one gives 14:00; 14:10 truncates to 14:00,
        // even, plus two gives 16:00. Exactly 14:00:00 also yields 16:00.
        return t.toInstant().toEpochMilli();
    }

    private static String clock(long at) {
        java.time.ZonedDateTime t = java.time.Instant.ofEpochMilli(at).atZone(ZONE);
        // Formats the instant as two-digit hour and minute in ZONE, using the root locale.
        return String.format(java.util.Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /**
     * Sends the line to everyone as chat, with a button that opens the events
     * window, and plays a sound.
     */
    private static void announceAll(MinecraftServer server, Component line) {
        // The trailing button runs the command that opens the events window and shows a hint on
        // hover; it is built once and appended to each player's line.
        Component where = Component.m_237115_("titan.velvarix.btn_where")
                .m_130938_(s -> s.m_178520_(0x6FE07A)
                        .m_131142_(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/fcopen events"))
                        .m_131144_(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.f_130831_,
                                Component.m_237115_("titan.velvarix.btn_where.hint"))));
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(line.m_6881_().m_130940_(ChatFormatting.GOLD).m_7220_(Component.m_237113_("  ")).m_7220_(where));
            p.m_6330_(SoundEvents.f_12210_.m_203334_(), SoundSource.MASTER, 0.6F, 0.7F);
        }
    }

    /**
     * Resets only the live-titan fields; nextAt, warned and DAMAGE are left as they are.
     */
    private static void clear() {
        active = null;
        activeKind = null;
        activeAt = null;
        bornAt = -1;
    }

    /**
     * Returns false without spawning if the sea level is missing or the entity cannot be created;
     * on success the new titan becomes the single active one and replaces any earlier record.
     */
    public static boolean spawn(MinecraftServer server, String kind, BlockPos at) {
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return false;
        }
        // A spot is drawn even when at is given, because the rise announcement names it.
        SeaSpot spot = SeaSpot.values()[sea.f_46441_.m_188503_(SeaSpot.values().length)];
        if (at == null) {
            // Just outside the grounds, at a random angle. Distance is in blocks.
            double angle = sea.f_46441_.m_188500_() * Math.PI * 2;
            // Example: radius 100 and angle 0 put the titan 170 blocks along +x from the centre,
            // at the fixed height 57.
            double out = spot.radius() + 70;
            at = new BlockPos(
                    (int) Math.round(spot.centre().m_123341_() + Math.cos(angle) * out),
                    57,
                    (int) Math.round(spot.centre().m_123343_() + Math.sin(angle) * out));
        }
        // Chunk coordinates are the block ones shifted right by 4, e.g. x 170 gives 10.
        sea.m_6325_(at.m_123341_() >> 4, at.m_123343_() >> 4);
        LivingEntity entity = switch (kind) {
            case "leviathan" -> FCEntities.LEVIATHAN.get().m_20615_(sea);
            case "megalodon" -> FCEntities.MEGALODON.get().m_20615_(sea);
            default -> FCEntities.KRAKEN.get().m_20615_(sea);
        };
        if (entity == null) {
            return false;
        }
        // Block centre, facing a random way.
        entity.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5,
                sea.f_46441_.m_188501_() * 360, 0);
        entity.m_6593_(Component.m_237115_("entity.velvarix." + kind).m_130940_(ChatFormatting.RED));
        entity.m_20340_(true);
        // Spawn time, kept on the entity itself.
        entity.getPersistentData().m_128356_("FcTitanBorn", System.currentTimeMillis());
        ((Mob) entity).m_6518_(sea, sea.m_6436_(at), MobSpawnType.EVENT, null, null);
        entity.m_21153_(entity.m_21233_());
        sea.m_7967_(entity);
        active = entity.m_20148_();
        activeKind = kind;
        activeAt = at;
        bornAt = System.currentTimeMillis();
        // Example: a rise at 13:59:30 would give nextSlot 14:00, thirty seconds away; shifting by
        // a minute gives 14:00:30 and so 16:00.
        nextAt = nextSlot(bornAt + 60_000); // scheduled from a minute after this rise
        // Starts a fresh damage map, dropping any stale one kept under this UUID.
        DAMAGE.put(entity.m_20148_(), new HashMap<>());

        Component name = Component.m_237115_("entity.velvarix." + kind).m_130940_(ChatFormatting.RED);
        Component where = Component.m_237115_(spot.nameKey()).m_130940_(ChatFormatting.AQUA);
        announceAll(server, Component.m_237110_("titan.velvarix.rose",
                name, where, at.m_123341_(), at.m_123343_()));
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_6330_(SoundEvents.f_11880_, SoundSource.HOSTILE, 0.6F, 0.6F);
        }
        VelvaRix.LOGGER.info("[VelvaRix] titan {} rose at {}", kind, at);
        return true;
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof SeaTitan)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        LivingEntity titan = event.getEntity();
        // Only the health actually taken counts, so overkill does not inflate a share.
        float dealt = Math.min(event.getAmount(), titan.m_21223_());
        if (dealt <= 0) {
            return;
        }
        // computeIfAbsent covers titans that never went through spawn in this run, since DAMAGE
        // lives only in memory.
        DAMAGE.computeIfAbsent(titan.m_20148_(), k -> new HashMap<>())
                .merge(player.m_20148_(), dealt, Float::sum);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof SeaTitan titan)
                || event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        LivingEntity body = event.getEntity();
        MinecraftServer server = body.m_20194_();
        if (server == null) {
            return;
        }
        // Because the map is removed before rewarding, a second death event for the same titan
        // finds nothing and pays nothing.
        Map<UUID, Float> hits = DAMAGE.remove(body.m_20148_());
        // Only the tracked titan ends the event; any other SeaTitan dying leaves it running.
        if (body.m_20148_().equals(active)) {
            clear();
        }
        // With nobody credited with damage there is no reward and no broadcast.
        if (hits == null || hits.isEmpty()) {
            return;
        }
        reward(server, titan.titanId(), hits);
    }

    private static void reward(MinecraftServer server, String kind, Map<UUID, Float> hits) {
        Companies companies = Companies.get(server);
        // total sums all attackers and is the divisor for the shown percentages and for per-player
        // credit.
        float total = 0;
        for (float h : hits.values()) {
            total += h;
        }

        // Group by clan; clanless hunters each count as a group of their own.
        Map<String, Map<UUID, Float>> clans = new LinkedHashMap<>();
        for (Map.Entry<UUID, Float> e : hits.entrySet()) {
            Company c = companies.of(e.getKey());
            // Clanless keys carry the player's UUID after the solo: prefix, which the label step
            // parses back out.
            String key = c != null ? c.name() : "solo:" + e.getKey();
            clans.computeIfAbsent(key, k -> new HashMap<>()).put(e.getKey(), e.getValue());
        }
        List<Map.Entry<String, Map<UUID, Float>>> order = new ArrayList<>(clans.entrySet());
        // Ranks groups by summed damage, highest first; List.sort is stable, so ties keep the
        // map's iteration order.
        order.sort((a, b) -> Float.compare(sum(b.getValue()), sum(a.getValue())));

        Component titanName = Component.m_237115_("entity.velvarix." + kind).m_130940_(ChatFormatting.RED);
        List<Component> lines = new ArrayList<>();
        // At most three places are paid, and fewer if fewer groups hit the titan.
        for (int place = 0; place < Math.min(3, order.size()); place++) {
            Map.Entry<String, Map<UUID, Float>> entry = order.get(place);
            float clanDamage = sum(entry.getValue());
            long pearls = CLAN_PEARLS[place];
            long coins = com.velvarix.economy.Prices.reward(CLAN_COINS[place]);

            // Shared out within the clan by damage.
            for (Map.Entry<UUID, Float> member : entry.getValue().entrySet()) {
                // Example: first place, clan damage 400, member 100: part 0.25, pearls round(50 *
                // 0.25) = 13. Math.max(1f, ...) keeps the divisor from being zero.
                float part = member.getValue() / Math.max(1f, clanDamage);
                long share = Math.round(pearls * part);
                if (share > 0) {
                    // Pearls are granted by UUID even to offline members; the last argument joins
                    // the kind and the current epoch minute.
                    Premium.grant(member.getKey(), share, "titan", kind + "-" + System.currentTimeMillis() / 60_000);
                }
                ServerPlayer got = server.m_6846_().m_11259_(member.getKey());
                // Coins only reach members who are online, at least 1 each.
                if (got != null) {
                    PlayerProgress prog = FCCapabilities.get(got);
                    prog.addCoins(Math.max(1, Math.round(coins * part)));
                    FCCapabilities.sync(got, prog);
                }
            }
            String label = entry.getKey().startsWith("solo:")
                    ? nameOf(server, UUID.fromString(entry.getKey().substring(5))) : entry.getKey();
            lines.add(Component.m_237110_("titan.velvarix.place2",
                    place + 1,
                    label,
                    Math.round(clanDamage * 100 / Math.max(1f, total)),
                    Units.grouped(coins),
                    pearls));
            if (!entry.getKey().startsWith("solo:")) {
                Company c = companies.byName(entry.getKey());
                if (c != null) {
                    // Integer division gives reputation 400, 200, 133 and grants 6000, 3000, 2000
                    // for places one to three.
                    companies.reputation(server, c, 400L / (place + 1));
                    // Clan grant, shrinking with place.
                    companies.grant(server, c, 6000L / (place + 1));
                }
            }
        }

        // The trophy goes to whoever dealt the most damage in the top group.
        UUID best = null;
        float bestHit = -1;
        // order has at least one entry because hits is non-empty; the strict > keeps the first
        // member met on a tie, and no trophy is given if the best hunter is offline.
        for (Map.Entry<UUID, Float> member : order.get(0).getValue().entrySet()) {
            if (member.getValue() > bestHit) {
                bestHit = member.getValue();
                best = member.getKey();
            }
        }
        ServerPlayer champion = best == null ? null : server.m_6846_().m_11259_(best);
        if (champion != null) {
            ItemHandlerHelper.giveItemToPlayer(champion,
                    com.velvarix.combat.Reinforced.trophy(kind, champion.m_217043_()));
            lines.add(Component.m_237110_("titan.velvarix.trophy",
                    champion.m_36316_().getName(),
                    Component.m_237115_("reinforced.velvarix.trophy." + kind)));
        }

        // Everyone online who hit it gets clan credit; those with at least 3%
        // of the damage also get chances at loot.
        for (Map.Entry<UUID, Float> e : hits.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) {
                continue;
            }
            // Example: 10% of total gives 80 credit; 1% gives 8, raised to the floor of 20.
            float part = e.getValue() / Math.max(1f, total);
            com.velvarix.social.ClanRewards.victory(p, Math.max(20, Math.round(800 * part)));
            if (part < 0.03f) {
                continue;
            }
            // Three independent rolls, 35%, 15% and 5%, each drawn from the player's own random
            // source.
            if (p.m_217043_().m_188501_() < 0.35f) {
                ItemHandlerHelper.giveItemToPlayer(p,
                        com.velvarix.combat.Reinforced.randomArmour(p.m_217043_(), 2));
            }
            if (p.m_217043_().m_188501_() < 0.15f) {
                ItemHandlerHelper.giveItemToPlayer(p, com.velvarix.tackle.Mythics.tackle(p.m_217043_()));
            }
            if (p.m_217043_().m_188501_() < 0.05f) {
                ItemHandlerHelper.giveItemToPlayer(p,
                        com.velvarix.combat.IsleBooks.overcap(p.m_217043_()));
            }
        }

        // Every online player sees the slain line and all the place and trophy lines, not only the
        // hunters.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            p.m_213846_(Component.m_237110_("titan.velvarix.slain", titanName)
                    .m_130940_(ChatFormatting.GOLD));
            for (Component line : lines) {
                p.m_213846_(line.m_6881_().m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Plain float sum of a group's damage, used both for sorting and for each place's total.
     */
    private static float sum(Map<UUID, Float> map) {
        float s = 0;
        for (float v : map.values()) {
            s += v;
        }
        return s;
    }

    /**
     * Prefers the online name, then the profile cache from m_129927_(), and falls back to ? when
     * neither gives one.
     */
    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) {
            return p.m_36316_().getName();
        }
        var cache = server.m_129927_();
        return cache == null ? "?" : cache.m_11002_(id)
                .map(com.mojang.authlib.GameProfile::getName).orElse("?");
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("titan")
                // Without arguments: open the events window, or tell where the
                // titan is or when the next one is due.
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // When openWindow reports success, the text replies are skipped.
                    if (com.velvarix.sea.Roamers.openWindow(p, "events")) {
                        return 1;
                    }
                    if (activeKind == null) {
                        if (nextAt < 0) {
                            nextAt = nextSlot(System.currentTimeMillis());
                        }
                        // Minutes left, rounded up.
                        long left = Math.max(0, (nextAt - System.currentTimeMillis() + 59_999) / 60_000);
                        p.m_213846_(Component.m_237110_("titan.velvarix.none2", left, clock(nextAt))
                                .m_130940_(ChatFormatting.GRAY));
                    } else {
                        p.m_213846_(Component.m_237110_("titan.velvarix.where",
                                Component.m_237115_("entity.velvarix." + activeKind).m_130940_(ChatFormatting.RED),
                                activeAt.m_123341_(), activeAt.m_123343_()).m_130940_(ChatFormatting.GOLD));
                    }
                    p.m_213846_(Component.m_237115_("titan.velvarix.help").m_130940_(ChatFormatting.GRAY));
                    return 1;
                })
                .then(Commands.m_82127_("spawn")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82967_(KINDS, b))
                                .executes(ctx -> {
                                    String kind = StringArgumentType.getString(ctx, "kind");
                                    // In the sea level the titan rises relative to the caller's
                                    // block, 4 down and 12 along +z; anywhere else null lets spawn
                                    // place it near a random spot.
                                    BlockPos here = ctx.getSource().m_81373_() != null
                                            && OpenSea.isSea(ctx.getSource().m_81372_())
                                            ? ctx.getSource().m_81373_().m_20183_().m_7918_(0, -4, 12) : null;
                                    // The command result is 1 on success and 0 when spawn fails.
                                    return spawn(ctx.getSource().m_81377_(), kind, here) ? 1 : 0;
                                }))));
    }
}
