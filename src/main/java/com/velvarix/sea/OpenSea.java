package com.velvarix.sea;

import com.velvarix.FCConfig;
import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.combat.DeathTracker;
import com.velvarix.entity.ShipEntity;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Passage;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CVoyage;
import com.velvarix.registry.FCEntities;
import com.velvarix.server.SurvivalRules;
import com.velvarix.server.db.Stats;
import com.velvarix.weather.WeatherManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A single, shared ocean.
 *
 * <p>Every island's ships sail the same water. Each island has a fixed gate at its
 * own bearing from the centre, and ships of other islands can be met at sea
 * (see {@link SeaClash}).</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class OpenSea {
    private OpenSea() {}

    /** The dimension. */
    public static final ResourceKey<Level> SEA = ResourceKey.m_135785_(Registries.f_256858_, VelvaRix.id("sea"));

    /** Location id recorded when a player lands on this ocean. */
    public static final ResourceLocation ID = VelvaRix.id("open_sea");

    /** Sea level of the ocean. */
    public static final int WATER_Y = 62;
    public static final int TINT = 0x3FA7C9;

    /** Fraction of the sea radius at which each island's gate lies. */
    private static final double GATE_FRACTION = 0.8;

    /** Golden-angle spread around the compass, so islands fan out rather than line up. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    // ---------------------------------------------------------------- the ocean

    /**
     * Where the water ends - configurable, and synced from the server to every
     * client so the client uses the server's value rather than its own config copy.
     */
    public static double radius() {
        // A radius of zero or less from the server means none has been synced, so the local config
        // value is used instead.
        return syncedRadius > 0 ? syncedRadius : FCConfig.COMMON.seaRadius.get();
    }

    /**
     * Volatile so a radius set by the network thread is seen by the game thread without locking.
     */
    private static volatile double syncedRadius = -1;

    /** Adopts the server's radius; values <= 0 fall back to the local config. */
    public static void syncRadius(double server) {
        // Non-positive values are stored as -1, the marker that radius() reads as "use local
        // config".
        syncedRadius = server > 0 ? server : -1;
    }

    /** The outer edge of the sea: the radius plus the far ring. */
    public static double edge() {
        return radius() + FAR_RING;
    }

    /** Width of the far waters beyond the sea radius. */
    public static final double FAR_RING = 2560.0;

    /** Fishing value bonus in the far waters. */
    public static final float FAR_VALUE = 0.25F;

    public static boolean far(double x, double z) {
        double r = radius();
        // Squared comparison against the radius, so any point beyond the radius, out to edge(),
        // counts as far waters.
        return x * x + z * z > r * r;
    }

    public static boolean inFarWaters(Entity entity) {
        return at(entity) && far(entity.m_20185_(), entity.m_20189_());
    }

    /** Bonus fishing value while in the far waters. */
    public static float farValueBonus(Player player) {
        return inFarWaters(player) ? FAR_VALUE : 0.0F;
    }

    public static boolean isSea(Level level) {
        return level != null && level.m_46472_().equals(SEA);
    }

    public static boolean at(Entity entity) {
        return entity != null && isSea(entity.m_9236_());
    }

    public static ServerLevel level(MinecraftServer server) {
        return server.m_129880_(SEA);
    }

    /** Where island {@code i}'s ships enter the open water. */
    public static Vec3 gate(int islandIndex) {
        // Negative indices are clamped to zero, so a player with no island shares island 0's gate
        // rather than getting an undefined bearing.
        int i = Math.max(0, islandIndex);
        // Each step turns by the golden angle, about 137.5 degrees, so successive islands never
        // land on the same bearing and stay spread. For example, island 1 sits at about 137.5
        // degrees and island 2 at about 275 degrees.
        double bearing = i * GOLDEN_ANGLE;
        // With the default sea radius every gate lies on the same circle, at 80 percent of the
        // radius; for example, a radius of 2000 puts gates 1600 blocks from the centre.
        double distance = radius() * GATE_FRACTION;
        return new Vec3(Math.cos(bearing) * distance, LocationManager.waterline(WATER_Y),
                Math.sin(bearing) * distance);
    }

    /** The yaw that faces from {@code at} back towards the centre of the sea. */
    public static float yawToCentre(Vec3 at) {
        // Passing x and minus z to atan2 turns the offset from the centre into a yaw that faces
        // back at the origin.
        return (float) Math.toDegrees(Math.atan2(at.f_82479_, -at.f_82481_));
    }

    // ---------------------------------------------------------------- truce

    /** Ticks a new arrival is protected for. */
    private static final int TRUCE_TICKS = 150;

    /** player uuid -> the game-time their truce ends. */
    private static final Map<UUID, Long> TRUCE = new ConcurrentHashMap<>();

    public static boolean inTruce(Player player) {
        Long until = TRUCE.get(player.m_20148_());
        if (until == null) {
            return false;
        }
        // An expired entry is removed the first time it is read, so the map does not grow with
        // stale truces.
        if (player.m_9236_().m_46467_() < until) {
            return true;
        }
        TRUCE.remove(player.m_20148_());
        return false;
    }

    /** End the truce early. */
    public static void breakTruce(Player player) {
        TRUCE.remove(player.m_20148_());
    }

    // ---------------------------------------------------------------- pvp

    /** Whether this player may strike that one in the open sea, per {@link PvpRules#mayHurt}. */
    public static boolean pvp(Player attacker, Player victim) {
        return PvpRules.mayHurt(attacker, victim);
    }

    /** The player behind a damage source, if any. */
    public static Player attackerOf(DamageSource source) {
        if (source.m_7639_() instanceof Player player) {
            return player;
        }
        if (source.m_7640_() instanceof Player player) {
            return player;
        }
        return null;
    }

    // ---------------------------------------------------------------- travel

    /** Put out to sea at the gate off the player's island, launching their ship there. */
    public static LocationManager.TravelResult putOut(ServerPlayer player, boolean fromMenu) {
        // A player still in combat may not escape to sea.
        if (SurvivalRules.refuseEscape(player)) {
            return LocationManager.TravelResult.IN_COMBAT;
        }
        PlayerProgress prog = FCCapabilities.get(player);
        if (!prog.ship().hasShip()) {
            fail(player, Component.m_237115_("message.velvarix.no_ship"));
            return LocationManager.TravelResult.LOCKED_HULL;
        }
        if (SeaClash.refuseSunk(player)) {
            return LocationManager.TravelResult.LOCKED_HULL;
        }
        if (fromMenu && prog.travelCooldown() > 0) {
            fail(player, Component.m_237115_("message.velvarix.travel_cooldown"));
            return LocationManager.TravelResult.ON_COOLDOWN;
        }
        ServerLevel sea = level(player.f_8924_);
        if (sea == null) {
            fail(player, Component.m_237115_("message.velvarix.no_ocean"));
            return LocationManager.TravelResult.NO_DIMENSION;
        }

        // The gate off the player's own island; without one, their place in the island list.
        int own = prog.hasIsland() ? prog.islandIndex()
                : IslandManager.get(LocationManager.islandLevel(player.f_8924_)).indexOf(player.m_20148_());
        Vec3 gate = gate(Math.max(0, own));

        // markLanded is called before the current location is cleared, and its result drives the
        // first-visit banner.
        boolean firstVisit = prog.markLanded(ID);
        prog.setCurrentLocation(null);
        if (fromMenu) {
            // The cooldown scales with the ship's travel-speed multiplier and is set only for
            // trips started from the menu.
            prog.setTravelCooldown(Math.round(FCConfig.COMMON.travelCooldownTicks.get()
                    * prog.ship().travelSpeedMultiplier()));
        }

        arrive(player, gate, firstVisit);
        Stats.increment(player, Stats.Key.VOYAGES);
        FCCapabilities.sync(player, prog);
        WeatherManager.onTravelled(player);
        return LocationManager.TravelResult.OK;
    }

    /**
     * Deliver a player into the sea at {@code at} and launch their ship there; they
     * are put aboard after a short delay (see {@link Passage}).
     */
    public static void arrive(ServerPlayer player, Vec3 at, boolean firstVisit) {
        ServerLevel sea = level(player.f_8924_);
        if (sea == null) {
            return;
        }

        // Any ship the player already rides is left and moored first, so they are never carried
        // across on an old hull.
        if (player.m_20202_() instanceof ShipEntity old) {
            player.m_8127_();
            old.moorNow();
        }

        FCNetwork.toPlayer(player, new S2CVoyage("gui.velvarix.open_sea", TINT, firstVisit, 130));

        float yaw = yawToCentre(at);
        // The 3 by 3 chunks around the arrival point are loaded before the teleport, so the ship
        // can be spawned into loaded terrain.
        int cx = BlockPos.m_274446_(at).m_123341_() >> 4;
        int cz = BlockPos.m_274446_(at).m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                sea.m_6325_(cx + dx, cz + dz);
            }
        }

        // The player is raised 0.6 above the waterline so they do not arrive inside the water
        // surface.
        player.m_8999_(sea, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, yaw, 0);
        // Hold the player briefly; they board the freshly launched ship once the delay is up.
        Passage.begin(player, BOARD_DELAY);
        ShipEntity ship = launch(player, at, yaw);
        if (ship != null) {
            // The boarding time is in the sea's game time, the same clock that board() compares
            // against.
            BOARD.put(player.m_20148_(), new Board(ship.m_20148_(), sea.m_46467_() + BOARD_DELAY));
        }

        TRUCE.put(player.m_20148_(), sea.m_46467_() + TRUCE_TICKS);
        // Clearing this means docking stays disarmed until the new voyage has gone past 42 blocks
        // from the gate.
        SAILED_OUT.remove(player.m_20148_()); // a new voyage must sail out again before it can dock

        sea.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11707_, SoundSource.PLAYERS, 0.8F, 0.9F);
        player.m_5661_(Component.m_237115_("message.velvarix.sea_arrived")
                .m_130940_(ChatFormatting.AQUA), false);
        SeaDrops.sendState(player);
    }

    /** A move onto the ship is scheduled rather than done at once; this is the delay in ticks. */
    private static final int BOARD_DELAY = 50;

    private record Board(UUID ship, long at) {}

    private static final Map<UUID, Board> BOARD = new ConcurrentHashMap<>();

    /** Minimum reach within which a harbour counts for leaving the sea. */
    public static final double EXIT_REACH = 110.0;

    /** Persistent-data key for the ship saved on logout. */
    private static final String LEFT_SHIP = "velvarix_sea_ship";

    /** How close to their own harbour a helmsman must come to dock. */
    private static final double DOCK_REACH = 14.0;

    private static final double STRAND_DISTANCE = 160.0;

    private static void board(ServerPlayer player) {
        Board due = BOARD.get(player.m_20148_());
        // Nothing happens until the scheduled game time; the entry is kept until then.
        if (due == null || player.m_284548_().m_46467_() < due.at()) {
            return;
        }
        // The entry is removed before the checks below, so a failed boarding is never retried.
        BOARD.remove(player.m_20148_());
        // They may have left the sea in the meantime.
        if (!at(player)) {
            return;
        }
        // Release the hold, then board the ship if it is still there.
        Passage.unpin(player);
        Entity ship = player.m_284548_().m_8791_(due.ship());
        // Boarding needs the ship to be alive and the player not to be riding anything already.
        if (ship instanceof ShipEntity s && s.m_6084_() && player.m_20202_() == null) {
            player.m_7998_(s, true);
        }
    }

    /** Lower a hull the player owns at {@code at}, pointed to {@code yaw}. */
    public static ShipEntity launch(ServerPlayer owner, Vec3 at, float yaw) {
        ServerLevel sea = level(owner.f_8924_);
        if (sea == null) {
            return null;
        }
        // Launching marks the owner as eligible for straggler rescue, so every launched ship can
        // later be relaunched if lost.
        SAILED.add(owner.m_20148_());

        // One hull at a time: any older ones are removed.
        for (ShipEntity old : shipsOf(sea, owner.m_20148_())) {
            old.m_20153_();
            old.m_146870_();
        }
        ShipEntity ship = ShipEntity.atSea(sea, owner);
        ship.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0);
        // Settle the hull on the sea surface.
        ship.settleAtSea();
        sea.m_7967_(ship);
        return ship;
    }

    /** How far around the player {@link #ownShip} looks for one of their ships. */
    private static final double SHIP_REACH = 48.0;

    /**
     * The player's own ship: the one they are in, else one of theirs nearby on this
     * water. {@code null} when they do not have one here.
     */
    public static ShipEntity ownShip(ServerPlayer player) {
        // A ship being ridden counts only if the player owns it; otherwise a nearby owned ship is
        // searched for.
        if (player.m_20202_() instanceof ShipEntity mine && player.m_20148_().equals(mine.owner())) {
            return mine;
        }
        if (!at(player)) {
            return null;
        }
        List<ShipEntity> mine = player.m_284548_().m_6443_(ShipEntity.class,
                player.m_20191_().m_82400_(SHIP_REACH), s -> player.m_20148_().equals(s.owner()));
        // With several ships of theirs in reach, the first one the search returns is used.
        return mine.isEmpty() ? null : mine.get(0);
    }

    /**
     * The harbour a player is close enough to leave the sea from, or {@code null}.
     *
     * <p>The reach is {@link #EXIT_REACH} or the safe radius, whichever is wider.</p>
     */
    public static PvpRules.Harbour exitHarbour(ServerPlayer player) {
        // The exit reach is never below EXIT_REACH, even when the safe radius is smaller.
        return PvpRules.harbourAt(player.f_8924_, player.m_20185_(), player.m_20189_(),
                Math.max(EXIT_REACH, PvpRules.safeRadius()));
    }

    /** Whether this player is at sea and either near a harbour or shipwrecked. */
    public static boolean readyToTravel(ServerPlayer player) {
        return at(player) && (exitHarbour(player) != null || SeaClash.shipwrecked(player));
    }

    /**
     * Why a player on open water has no port to make for: the nearest harbour by
     * name, at its distance, so they are pointed somewhere instead of told nothing.
     */
    public static void explainHarbour(ServerPlayer player) {
        PvpRules.Harbour best = null;
        double bd = Double.MAX_VALUE;
        for (PvpRules.Harbour h : PvpRules.harbours(player.f_8924_)) {
            double d = Math.hypot(h.x() - player.m_20185_(), h.z() - player.m_20189_());
            if (d < bd) {
                bd = d;
                best = h;
            }
        }
        // No harbour on this sea at all: the player is told they need a ship instead of given a
        // distance.
        if (best == null) {
            player.m_5661_(Component.m_237115_("message.velvarix.sea_need_ship")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        Component where = best.owner().equals(player.m_20148_())
                ? Component.m_237115_("sea.velvarix.map.your_harbour")
                : Component.m_237113_(best.name());
        player.m_5661_(Component.m_237110_("message.velvarix.sea_reach_harbour",
                where, Units.metres(Math.round(bd))).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Clear up after a player leaving the sea: their ships that are empty or carry
     * only them are removed, ships with others aboard lose their owner.
     */
    public static void leave(ServerPlayer player) {
        if (!at(player)) {
            return;
        }
        ServerLevel sea = player.m_284548_();
        for (ShipEntity ship : shipsOf(sea, player.m_20148_())) {
            // A ship counts as the player's own to remove only when nobody is aboard or the one
            // rider is this player; with two or more riders it is kept and only loses its owner.
            boolean mine = ship.m_20197_().size() <= 1
                    && (ship.m_20197_().size() != 1 || ship.m_20363_(player));
            if (mine) {
                ship.m_20153_();
                ship.m_146870_();
            } else {
                ship.setOwner(null); // others are aboard: keep the ship, without an owner
            }
        }
        TRUCE.remove(player.m_20148_());
    }

    // ---------------------------------------------------------------- events

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Spectators and players off the sea get none of the boarding, docking or rescue handling.
        if (!at(player) || player.m_5833_()) {
            return;
        }
        board(player);
        // Docking is checked every 10 ticks, and the offset of 3 keeps it off the same tick as the
        // 40-tick rescue check at offset 7.
        if (player.f_19797_ % 10 == 3) {
            harbourCheck(player);
        }
        // Straggler rescue runs every 40 ticks.
        if (player.f_19797_ % 40 != 7) {
            return;
        }
        // Riding any ship, not only their own, ends a stranded count.
        if (player.m_20202_() instanceof ShipEntity) {
            STRANDED.remove(player.m_20148_());
            return;
        }
        if (DeathTracker.isHeld(player) || Passage.pinned(player)) {
            return;
        }
        if (!FCCapabilities.get(player).ship().hasShip()) {
            return;
        }
        // Rescue is skipped for players not marked as having sailed, for creative-style players,
        // and for those who fail the further check on the player.
        if (!SAILED.contains(player.m_20148_()) || player.m_7500_() || player.m_20310_(2)) {
            return;
        }
        List<ShipEntity> mine = shipsOf(player.m_284548_(), player.m_20148_());
        if (!player.m_20069_() || !mine.isEmpty()) {
            STRANDED.remove(player.m_20148_());
            return;
        }
        // Swimming with no ship of theirs: relaunch one only after several checks in a row.
        if (STRANDED.merge(player.m_20148_(), 1, Integer::sum) < 4) {
            return;
        }
        STRANDED.remove(player.m_20148_());
        // A shipwrecked player is only told they are wrecked; no new ship is launched for them.
        if (SeaClash.shipwrecked(player)) {
            player.m_5661_(Component.m_237115_("seaclash.velvarix.wrecked_swim")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }
        Vec3 spot = waterNear(player);
        if (spot == null) {
            return;
        }
        ShipEntity ship = launch(player, spot, player.m_146908_());
        if (ship != null) {
            player.m_5661_(Component.m_237115_("message.velvarix.sea_ship_back")
                    .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Leaving the sea clears the truce and rescue eligibility, and removes only their ships
        // that have nobody aboard.
        if (event.getFrom().equals(SEA)) {
            TRUCE.remove(player.m_20148_());
            SAILED.remove(player.m_20148_());
            ServerLevel sea = level(player.f_8924_);
            if (sea != null) {
                // Ships left behind with nobody aboard are removed.
                for (ShipEntity ship : shipsOf(sea, player.m_20148_())) {
                    if (ship.m_20197_().isEmpty()) {
                        ship.m_146870_();
                    }
                }
            }
        }
        if (event.getTo().equals(SEA)) {
            SeaDrops.sendState(player);
        } else {
            SeaLoot.secure(player);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A player who logs in on the sea is eligible for rescue again, has their saved ship
        // restored, and gets a fresh truce.
        if (at(player)) {
            SAILED.add(player.m_20148_());
        }
        if (at(player)) {
            restoreShip(player);
        }
        SeaDrops.sendState(player);
        if (at(player)) {
            TRUCE.put(player.m_20148_(), player.m_9236_().m_46467_() + TRUCE_TICKS);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        TRUCE.remove(player.m_20148_());
        SAILED_OUT.remove(player.m_20148_());
        HARBOUR_NOTE.remove(player.m_20148_());
        if (!at(player)) {
            return;
        }
        ServerLevel sea = player.m_284548_();
        // Remember the ship the player is aboard, else the first of theirs.
        ShipEntity kept = null;
        // The ship the player rides wins over any other; otherwise the first ship found is kept.
        for (ShipEntity ship : shipsOf(sea, player.m_20148_())) {
            if (kept == null || ship.m_20363_(player)) {
                kept = ship;
            }
        }
        if (kept != null) {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_("X", kept.m_20185_());
            tag.m_128347_("Y", kept.m_20186_());
            tag.m_128347_("Z", kept.m_20189_());
            tag.m_128350_("Yaw", kept.m_146908_());
            // These flags let restoreShip put the player back at the helm, aboard, or only beside
            // the ship.
            tag.m_128379_("Helm", kept.m_6688_() == player);
            tag.m_128379_("Aboard", kept.m_20363_(player));
            persisted(player).m_128365_(LEFT_SHIP, tag);
        }
        // Ships with nobody else aboard go with the player.
        for (ShipEntity ship : shipsOf(sea, player.m_20148_())) {
            // Ships carrying anyone besides the player stay afloat for the others.
            if (ship.m_20197_().size() > 1
                    || (ship.m_20197_().size() == 1 && !ship.m_20363_(player))) {
                continue;
            }
            ship.m_20153_();
            ship.m_146870_();
        }
    }

    /** The player's data that survives death and dimension changes. */
    private static CompoundTag persisted(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("PlayerPersisted")) {
            data.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return data.m_128469_("PlayerPersisted");
    }

    /** Put back the ship saved on logout, or board one of the player's that is still afloat. */
    private static void restoreShip(ServerPlayer player) {
        CompoundTag kept = persisted(player);
        if (!kept.m_128441_(LEFT_SHIP)) {
            return;
        }
        CompoundTag tag = kept.m_128469_(LEFT_SHIP);
        // The saved entry is removed before any checks, so it is used at most once even if nothing
        // is restored.
        kept.m_128473_(LEFT_SHIP);
        if (!FCCapabilities.get(player).ship().hasShip()) {
            return;
        }
        ServerLevel sea = player.m_284548_();
        List<ShipEntity> afloat = shipsOf(sea, player.m_20148_());
        // A ship of theirs still afloat is used in place of the saved one, so restoring never
        // makes a second hull.
        if (!afloat.isEmpty()) {
            ShipEntity ship = afloat.get(0);
            if (tag.m_128471_("Aboard") && !ship.m_20363_(player)) {
                player.m_7998_(ship, true);
            }
            return;
        }
        Vec3 at = new Vec3(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"));
        // The saved spot counts as water if either the block half a block below it or the block at
        // it holds water.
        if (!sea.m_6425_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_)).m_205070_(FluidTags.f_13131_)
                && !sea.m_6425_(BlockPos.m_274446_(at)).m_205070_(FluidTags.f_13131_)) {
            // The saved spot is no longer water: find some nearby.
            Vec3 spot = waterNear(player);
            if (spot == null) {
                return;
            }
            at = spot;
        }
        ShipEntity ship = launch(player, at, tag.m_128457_("Yaw"));
        if (ship == null) {
            return;
        }
        if (tag.m_128471_("Helm")) {
            ship.takeHelm(player);
        } else if (tag.m_128471_("Aboard")) {
            player.m_7998_(ship, true);
        }
        STRANDED.remove(player.m_20148_());
    }

    // ---------------------------------------------------------------- straggler rescue

    /**
     * Consecutive checks a player has spent in the water with no ship of theirs,
     * so a lost ship is only relaunched once they have clearly stayed lost.
     */
    private static final Map<UUID, Integer> STRANDED = new ConcurrentHashMap<>();

    /** Players on the sea who may have a lost ship relaunched for them. */
    private static final Set<UUID> SAILED = ConcurrentHashMap.newKeySet();

    private static Vec3 waterNear(ServerPlayer player) {
        ServerLevel sea = player.m_284548_();
        BlockPos base = player.m_20183_();
        // The search covers rings at 2, 4 and so on up to 24 blocks, each with 16 points 22.5
        // degrees apart; the first open point found wins, so nearer water is preferred.
        for (int r = 2; r <= 24; r += 2) {
            // A ring of points, widening outwards, each needing open water all around it.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI / 8;
                int x = base.m_123341_() + (int) Math.round(Math.cos(a) * r);
                int z = base.m_123343_() + (int) Math.round(Math.sin(a) * r);
                boolean open = true;
                // Every point in a 3 by 3 grid two blocks apart around the candidate must be water
                // at WATER_Y with air above, so the ship is not placed against land.
                for (int ox = -2; ox <= 2 && open; ox += 2) {
                    for (int oz = -2; oz <= 2 && open; oz += 2) {
                        BlockPos w = new BlockPos(x + ox, WATER_Y, z + oz);
                        open = sea.m_6425_(w).m_205070_(FluidTags.f_13131_)
                                && sea.m_8055_(w.m_7494_()).m_60795_();
                    }
                }
                if (open) {
                    return new Vec3(x + 0.5, LocationManager.waterline(WATER_Y), z + 0.5);
                }
            }
        }
        // Null means no open water within 24 blocks; callers then launch nothing.
        return null;
    }

    /** player uuid -> the harbour index we last found them in, so {@link #harbourCheck} says so once rather than on every check. */
    private static final Map<UUID, Integer> HARBOUR_NOTE = new ConcurrentHashMap<>();

    /**
     * Players who have sailed far enough from their island's gate that reaching
     * their own harbour docks them and sends them home.
     */
    private static final Set<UUID> SAILED_OUT = ConcurrentHashMap.newKeySet();

    private static void harbourCheck(ServerPlayer player) {
        if (!(player.m_20202_() instanceof ShipEntity ship) || ship.m_6688_() != player) {
            return; // only the helmsman docks
        }
        if (Passage.pinned(player)) {
            return; // still in passage
        }
        // Far enough from the gate to count as a voyage: this arms docking.
        int mine = FCCapabilities.get(player).islandIndex();
        // An islandIndex below zero means no island of their own, so docking is never armed and
        // they can only leave by the exit harbour route.
        if (mine >= 0 && !SAILED_OUT.contains(player.m_20148_())) {
            Vec3 gate = gate(mine);
            double gx = gate.f_82479_ - player.m_20185_(), gz = gate.f_82481_ - player.m_20189_();
            // Docking is armed once the helmsman is more than 42 blocks from their own gate.
            // Squared distances avoid a square root: for example, 30 and 30 give 1800, which is
            // under 1764 only if it were smaller, so that spot arms docking.
            if (gx * gx + gz * gz > 42 * 42) {
                SAILED_OUT.add(player.m_20148_());
            }
        }

        PvpRules.Harbour near = PvpRules.harbourAt(player.f_8924_, player.m_20185_(), player.m_20189_(),
                Math.max(DOCK_REACH, PvpRules.safeRadius()));
        Integer noted = HARBOUR_NOTE.get(player.m_20148_());
        if (near == null) {
            HARBOUR_NOTE.remove(player.m_20148_());
            return;
        }
        boolean own = near.owner().equals(player.m_20148_());
        // The note is keyed by harbour index, so moving straight from one harbour to another
        // announces the new one, while staying in the same harbour stays silent.
        if (noted == null || noted != near.index()) {
            HARBOUR_NOTE.put(player.m_20148_(), near.index());
            player.m_5661_(Component.m_237110_(own ? "sea.velvarix.harbour.own_near"
                    : "sea.velvarix.harbour.other_near", near.name())
                    .m_130940_(own ? ChatFormatting.GREEN : ChatFormatting.AQUA), true);
        }
        if (!own) {
            return;
        }
        // Dock only at the mooring itself, not anywhere within the harbour.
        double dx = near.x() - player.m_20185_(), dz = near.z() - player.m_20189_();
        // The harbour itself may reach as wide as the safe radius, but actual docking needs the
        // helmsman within DOCK_REACH of the mooring point.
        if (dx * dx + dz * dz > DOCK_REACH * DOCK_REACH) {
            return;
        }
        // Only a voyage that has carried the player out counts as a docking.
        if (!SAILED_OUT.contains(player.m_20148_())) {
            return;
        }
        // No docking while in combat.
        if (SurvivalRules.refuseEscape(player)) {
            return;
        }
        // The note and the armed flag are cleared before sailing home, so the next voyage must
        // sail out again and is announced afresh.
        HARBOUR_NOTE.remove(player.m_20148_());
        SAILED_OUT.remove(player.m_20148_());
        player.m_5661_(Component.m_237115_("sea.velvarix.harbour.docked")
                .m_130940_(ChatFormatting.GREEN), true);
        LocationManager.sailHome(player);
    }

    /** Every hull on this sea owned by this player. */
    public static List<ShipEntity> shipsOf(ServerLevel sea, UUID owner) {
        List<ShipEntity> found = new ArrayList<>();
        // Searches the whole level for owned ships, not only those near the player.
        sea.m_143280_(FCEntities.SHIP.get(), s -> owner.equals(s.owner())).forEach(found::add);
        return found;
    }

    private static void fail(ServerPlayer player, Component message) {
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.RED), true);
    }
}
