package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.cinema.Cinematics;
import com.velvarix.data.VelvaRixData;
import com.velvarix.feed.FeedKind;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.location.FishingLocation;
import com.velvarix.server.Acts;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The roaming fish: now and then a great fish (a shark, where the data has one) surfaces somewhere
 * on the open sea and wanders it for a while. Anyone casting close to it may hook it instead of
 * what the water would give; it fights at the top of the scale, and landing it is told to all.
 * While hooked it holds still; let go, it swims on. Everyone at sea is kept told where it is.
 *
 * <p>Also opens the mod's windows by name for the commands that have one.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Roamers {

    private Roamers() {}

    /** From one roamer gone to the next rising. */
    private static final long EVERY_MS = 30 * 60_000L;
    /** The first one after a start. */
    private static final long FIRST_MS = 10 * 60_000L;
    /** How long one wanders before it dives. */
    private static final long LIFE_MS = 12 * 60_000L;
    /** How close to it a bobber must land, in blocks. */
    private static final double HOOK_REACH = 12.0;
    /** The chance it takes a bobber within reach. */
    private static final float BITE_CHANCE = 0.5f;
    /** Blocks it swims per tick. */
    private static final double SPEED = 0.12;
    /** Ticks between position reports to the players at sea. */
    private static final int REPORT_TICKS = 40;
    /** It rises between these shares of the sea's radius from the centre. */
    private static final double NEAR = 0.25, FAR = 0.9;

    /**
     * One shared source serves rising and wandering. Hook rolls use the player's own random
     * instead.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    /** The species wandering now, or null. */
    private static ResourceLocation species;
    private static double x, z;
    private static float heading;
    /** When it dives, epoch ms. */
    private static long until;
    /** Who has it on the line, or null. */
    private static UUID hookedBy;
    /** When the next one rises, epoch ms; -1 until the clock is set. */
    private static long nextAt = -1L;

    // ---------------------------------------------------------------- the sea's side

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // This runs once per tick, at END, and only while the sea level exists.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) {
            return;
        }
        MinecraftServer server = event.getServer();
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first tick with a sea starts the clock, so the first roamer comes FIRST_MS, 10
        // minutes, after that tick.
        if (nextAt < 0) {
            nextAt = now + FIRST_MS;
        }
        if (species == null) {
            // It rises only while someone is at sea to meet it.
            if (now >= nextAt && !sea.m_6907_().isEmpty()) {
                rise(server, sea);
            }
            return;
        }
        // A hooked roamer never dives on time. It waits until it is landed or let go, and only
        // then can its time run out.
        if (hookedBy == null && now >= until) {
            dive(server, "roamer.velvarix.gone");
            return;
        }
        // It holds still while hooked, so the position reported stays where it was hooked.
        if (hookedBy == null) {
            wander();
        }
        // Reports go out every 40 server ticks, about every 2 seconds at the usual 20 ticks a
        // second.
        if (server.m_129921_() % REPORT_TICKS == 0) {
            report(sea);
        }
    }

    private static void rise(MinecraftServer server, ServerLevel sea) {
        FishSpecies pick = pickSpecies();
        if (pick == null) {
            // No fish fit to roam in the data; try again after a full wait.
            nextAt = System.currentTimeMillis() + EVERY_MS;
            return;
        }
        double angle = RANDOM.m_188500_() * Math.PI * 2;
        // The distance is uniform between 0.25 and 0.9 of the radius. A radius of 2000 gives 500
        // to 1800 blocks from the centre.
        double reach = OpenSea.radius() * (NEAR + RANDOM.m_188500_() * (FAR - NEAR));
        species = pick.id();
        x = Math.cos(angle) * reach;
        z = Math.sin(angle) * reach;
        heading = RANDOM.m_188501_() * 360f;
        until = System.currentTimeMillis() + LIFE_MS;
        hookedBy = null;
        Component name = Component.m_237115_(pick.nameKey()).m_130948_(pick.rarity().color());
        // Every online player hears of the rise, not just those at sea. The position report that
        // follows goes only to the sea.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            FeedKind.ALERT.send(p, Component.m_237110_("roamer.velvarix.rose", name,
                    Math.round(x), Math.round(z)));
        }
        report(sea);
        VelvaRix.LOGGER.info("[VelvaRix] roamer {} rose at {}, {}", species, Math.round(x), Math.round(z));
    }

    /** The roamer leaves: the next is scheduled and the players at sea are told. */
    private static void dive(MinecraftServer server, String key) {
        // The species is looked up before it is cleared, so the message can still name the fish.
        FishSpecies gone = VelvaRixData.species(species).orElse(null);
        species = null;
        hookedBy = null;
        // EVERY_MS counts from the dive, not from the rise, so a roamer held on the line delays
        // the next one.
        nextAt = System.currentTimeMillis() + EVERY_MS;
        ServerLevel sea = OpenSea.level(server);
        if (sea == null) {
            return;
        }
        report(sea);
        // A null key dives silently. Landing and a species gone from the data use this, since they
        // were already told or have nothing to name.
        if (key != null && gone != null) {
            for (ServerPlayer p : sea.m_6907_()) {
                FeedKind.INFO.send(p, Component.m_237110_(key, Component.m_237115_(gone.nameKey())));
            }
        }
    }

    /** A slow, drifting course that turns back before the edge of the sea. */
    private static void wander() {
        // The course drifts up to 3 degrees either way each tick.
        heading += (RANDOM.m_188501_() - 0.5f) * 6f;
        double edge = OpenSea.radius() * FAR;
        // Past 0.9 of the radius, the heading is set straight at the centre every tick until it
        // swims back inside.
        if (x * x + z * z > edge * edge) {
            // Head back towards the centre.
            heading = (float) Math.toDegrees(Math.atan2(-z, -x));
        }
        double rad = Math.toRadians(heading);
        // It moves 0.12 blocks a tick, about 2.4 blocks a second, or roughly 1700 blocks over its
        // 12-minute life.
        x += Math.cos(rad) * SPEED;
        z += Math.sin(rad) * SPEED;
        heading = Mth.m_14177_(heading);
    }

    /** A rod fish from the data: a shark where there is one, else one of the rarest. */
    private static FishSpecies pickSpecies() {
        List<FishSpecies> sharks = new ArrayList<>();
        List<FishSpecies> rarest = new ArrayList<>();
        int top = -1;
        for (FishSpecies s : VelvaRixData.allSpecies()) {
            // Only rod fish that are not exclusive may roam. If none qualify, both lists stay
            // empty and rise waits a full EVERY_MS.
            if (!s.category().takesRod() || s.isExclusive()) {
                continue;
            }
            // Sharks are recognised by "shark" appearing in the id's path.
            if (s.id().m_135815_().contains("shark")) {
                sharks.add(s);
            }
            int rank = s.rarity().ordinal();
            // A higher rarity resets the rarest list, and ties join it. The list ends with every
            // eligible species of the top rarity ordinal.
            if (rank > top) {
                top = rank;
                rarest.clear();
            }
            if (rank == top) {
                rarest.add(s);
            }
        }
        // Any shark beats the rarest list, whatever its rarity.
        List<FishSpecies> from = sharks.isEmpty() ? rarest : sharks;
        return from.isEmpty() ? null : from.get(RANDOM.m_188503_(from.size()));
    }

    /** Tells everyone at sea where the roamer is, or that there is none. */
    private static void report(ServerLevel sea) {
        CompoundTag tag = new CompoundTag();
        if (species != null) {
            tag = status();
            // The client forgets a roamer once its time runs out; a hooked one stays past it.
            if (hookedBy != null) {
                // Time left is raised to at least three report intervals, 40 × 50 ms × 3 = 6000
                // ms, so the client keeps the roamer between reports.
                tag.m_128356_("left", Math.max(tag.m_128454_("left"), REPORT_TICKS * 50L * 3));
            }
        }
        for (ServerPlayer p : sea.m_6907_()) {
            Acts.send(p, "roamer", tag);
        }
    }

    /** The roamer and its time left, or when the next one is due. */
    public static CompoundTag status() {
        CompoundTag t = new CompoundTag();
        long now = System.currentTimeMillis();
        if (species == null) {
            // Status may be asked for before the first tick, so it starts the clock itself, the
            // same way the tick does.
            if (nextAt < 0) {
                nextAt = now + FIRST_MS;
            }
            // This is clamped to 0, so an overdue rise, for example while nobody is at sea, reads
            // as due now.
            t.m_128356_("next", Math.max(0L, nextAt - now));
            return t;
        }
        t.m_128359_("s", species.toString());
        t.m_128347_("x", x);
        t.m_128347_("z", z);
        t.m_128356_("left", Math.max(0L, until - now));
        t.m_128379_("hooked", hookedBy != null);
        return t;
    }

    // ---------------------------------------------------------------- the angler's side

    /**
     * A cast whose bobber lands near the roamer may hook it: the roll for it, or null when it
     * does not take the bait (or is not near, or is on someone else's line).
     */
    public static FishRoller.Roll tryHook(ServerPlayer player, Vec3 bobber, PlayerProgress progress,
                                          FishingLocation location) {
        // Only one line can hold it at a time, and only an angler on the open sea can hook it.
        if (species == null || hookedBy != null || !OpenSea.at(player)) {
            return null;
        }
        double dx = bobber.f_82479_ - x;
        double dz = bobber.f_82481_ - z;
        // A reach of 12 blocks compares against 144. The distance runs from the bobber, not from
        // the player.
        if (dx * dx + dz * dz > HOOK_REACH * HOOK_REACH) {
            return null;
        }
        RandomSource rng = player.m_217043_();
        // This gives a 50% chance per cast within reach, rolled on the player's own random.
        if (rng.m_188501_() >= BITE_CHANCE) {
            return null;
        }
        FishSpecies fish = VelvaRixData.species(species).orElse(null);
        if (fish == null) {
            // Its species left the data; it goes with it.
            dive(player.f_8924_, null);
            return null;
        }
        // A roamer runs big: the top quarter of its species' range.
        float weight = Math.round((fish.minWeight()
                + (fish.maxWeight() - fish.minWeight()) * (0.75f + rng.m_188501_() * 0.25f)) * 100f) / 100f;
        // Quality runs from 60 to 100 inclusive, 41 values.
        int quality = 60 + rng.m_188503_(41);
        int value = FishRoller.computeValue(fish, weight, quality, progress, location);
        // The holder is set before the report, so players at sea see the roamer hooked at once.
        hookedBy = player.m_20148_();
        player.m_5661_(Component.m_237110_("roamer.velvarix.hooked",
                Component.m_237115_(fish.nameKey()).m_130948_(fish.rarity().color()))
                .m_130940_(ChatFormatting.GOLD), true);
        ServerLevel sea = OpenSea.level(player.f_8924_);
        if (sea != null) {
            report(sea);
        }
        return new FishRoller.Roll(fish, weight, quality, value);
    }

    /** Whether the player has the roamer on the line. */
    public static boolean hooking(ServerPlayer player) {
        return species != null && hookedBy != null && hookedBy.equals(player.m_20148_());
    }

    /** A catch came in: if it is the roamer, it is caught and gone; any other catch lets it go. */
    public static void landed(ServerPlayer player, FishSpecies caught, float weight) {
        if (!hooking(player)) {
            return;
        }
        // Landing any other fish while it is hooked lets it go, and it swims on.
        if (caught == null || !caught.id().equals(species)) {
            release(player);
            return;
        }
        Component name = Component.m_237115_(caught.nameKey()).m_130948_(caught.rarity().color());
        Component who = player.m_5446_().m_6881_().m_130940_(ChatFormatting.WHITE);
        // Every online player hears of the landing.
        for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
            FeedKind.CATCH.send(p, Component.m_237110_("roamer.velvarix.landed", who, name, Units.kg(weight, 2)));
        }
        VelvaRix.LOGGER.info("[VelvaRix] roamer {} landed by {}", species, player.m_36316_().getName());
        // This dives silently, since everyone was just told, and schedules the next roamer.
        dive(player.f_8924_, null);
    }

    /** The player's line let go of the roamer, if it held it; it swims on. */
    public static void release(ServerPlayer player) {
        if (!hooking(player)) {
            return;
        }
        hookedBy = null;
        ServerLevel sea = OpenSea.level(player.f_8924_);
        if (sea != null) {
            report(sea);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logging out lets go, or the roamer would stay hooked and never dive.
            release(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Leaving for any level other than the sea lets go.
        if (!event.getTo().equals(OpenSea.SEA)) {
            release(player);
        }
        // Arriving at sea: the roamer's state comes with the ship.
        Acts.send(player, "roamer", species != null && OpenSea.at(player) ? status() : new CompoundTag());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A roamer is sent at login only to a player who logs in at sea while one is up.
        if (event.getEntity() instanceof ServerPlayer player && species != null && OpenSea.at(player)) {
            Acts.send(player, "roamer", status());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The roamer belongs to one world; the next starts with none.
        species = null;
        hookedBy = null;
        // A value of -1 makes the next server start wait a fresh FIRST_MS.
        nextAt = -1L;
    }

    // ---------------------------------------------------------------- windows

    /**
     * Asks the player's client to open the named window (see the client's "open" action). False
     * when it cannot be shown now - no player, or one watching a cinematic - so the caller answers
     * in chat instead.
     */
    public static boolean openWindow(ServerPlayer player, String window) {
        // This returns false with no player, with f_8906_ null, or during a cinematic. In those
        // cases nothing is sent.
        if (player == null || player.f_8906_ == null || Cinematics.watching(player)) {
            return false;
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("s", window);
        Acts.send(player, "open", tag);
        return true;
    }
}
