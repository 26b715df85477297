/*
 * Freezes a player in place and shields them, either for a timed voyage that ends on a server tick
 * or for an untimed pin that lasts until unpin. A map from player id to Pin holds the state. Every
 * END player tick, each pinned player is put back at the stored position, has motion reset and has
 * nearby mobs' targets cleared. Attack and targeting events against a pinned player are cancelled
 * or cleared. unpin, whether called directly, on expiry or on logout, turns off only the two flags
 * that this pin itself turned on.
 */
package com.velvarix.location;

import com.velvarix.combat.DeathTracker;
import com.velvarix.server.ArrivalShield;
import com.velvarix.server.SafeLanding;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Holds players still in place, shielded from attacks and targeting, either for a timed voyage
 * or until released.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Passage {
    /** The length of the voyage to a fresh island. */
    public static final int VOYAGE_TICKS = 160;
    /** How far a pinned player may drift before being put back. */
    private static final double SLACK = 0.3;
    /**
     * Mobs within this distance of the player's bounding box that are targeting the player lose
     * their target.
     */
    private static final double CALM_RADIUS = 48.0;

    /**
     * until is -1 for an untimed pin. The owns flags record whether this pin set the player's
     * m_20331_ and m_6842_ flags and must therefore clear them.
     */
    private record Pin(ResourceKey<Level> dimension, Vec3 at, long until,
                       boolean ownsInvulnerable, boolean ownsInvisible) {
        /**
         * Keeps the expiry and the ownership flags while moving the anchor to a new dimension and
         * position.
         */
        Pin movedTo(ResourceKey<Level> dimension, Vec3 at) {
            return new Pin(dimension, at, until, ownsInvulnerable, ownsInvisible);
        }
    }

    private static final Map<UUID, Pin> PINS = new ConcurrentHashMap<>();

    private Passage() {}

    /** Begins a timed voyage. Nests: a second call keeps the first one's flags. */
    public static void begin(ServerPlayer player, int ticks) {
        // A timed pin already in place passes on its ownership flags, so a nested begin cannot
        // claim flags that its own call turned on. Otherwise a flag is owned only if the player
        // did not already have it; a player who already had it keeps it after unpin.
        Pin old = PINS.remove(player.m_20148_());
        // An untimed pin being replaced here owns nothing, so the flags are worked out again from
        // the player's state.
        boolean ownsInvulnerable = old != null && old.until() >= 0 ? old.ownsInvulnerable() : !player.m_20147_();
        boolean ownsInvisible = old != null && old.until() >= 0 ? old.ownsInvisible() : !player.m_20145_();
        PINS.put(player.m_20148_(), new Pin(player.m_9236_().m_46472_(), player.m_20182_(),
                player.f_8924_.m_129921_() + ticks, ownsInvulnerable, ownsInvisible));
        // Both flags are set even when they are already on; the owns values decide whether unpin
        // turns them off again.
        player.m_20331_(true);
        player.m_6842_(true);
        still(player);
        calm(player);
    }

    /** Holds a player where they stand until {@link #unpin}, with no clock and no flags. */
    public static void pin(ServerPlayer player) {
        // An existing pin of either kind, including a timed voyage, is left unchanged rather than
        // replaced by an untimed one.
        if (PINS.containsKey(player.m_20148_())) {
            return;
        }
        // With no expiry and no owned flags, this pin only holds the player still and shields them
        // through the event handlers.
        PINS.put(player.m_20148_(), new Pin(player.m_9236_().m_46472_(), player.m_20182_(), -1, false, false));
        still(player);
        calm(player);
    }

    /** Ends whatever pin there was. Idempotent. */
    public static void unpin(ServerPlayer player) {
        Pin pin = PINS.remove(player.m_20148_());
        if (pin == null) {
            return;
        }
        // Runs for every pin that actually existed, whatever its kind, before any flag is cleared.
        ArrivalShield.cover(player);
        SafeLanding.unstick(player);
        // A player for whom DeathTracker.isHeld is true keeps m_20331_ even when this pin set it.
        if (pin.ownsInvulnerable() && !DeathTracker.isHeld(player)) {
            player.m_20331_(false);
        }
        if (pin.ownsInvisible()) {
            player.m_6842_(false);
        }
    }

    public static boolean pinned(Entity entity) {
        return entity instanceof ServerPlayer player && PINS.containsKey(player.m_20148_());
    }

    /**
     * Runs at the start of a pin and again on every pinned tick, resetting the player's motion and
     * the other fields it sets.
     */
    private static void still(ServerPlayer player) {
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_20301_(player.m_6062_());
        player.f_19864_ = true;
    }

    private static void calm(ServerPlayer player) {
        for (Mob mob : player.m_9236_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(CALM_RADIUS), e -> e.m_5448_() == player)) {
            mob.m_6710_(null);
        }
    }

    /**
     * Runs at HIGHEST priority, so any attack on a pinned player is cancelled before handlers at
     * lower priority see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        if (pinned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Clears a new target only when that target is pinned; mobs choosing other targets are not
     * affected.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTarget(LivingChangeTargetEvent event) {
        if (pinned(event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        Pin pin = PINS.get(player.m_20148_());
        if (pin == null) {
            return;
        }
        // The clock runs on the server tick count.
        if (pin.until() >= 0 && player.f_8924_.m_129921_() >= pin.until()) {
            unpin(player);
            return;
        }
        // After a dimension change the pin re-anchors at the new position instead of pulling the
        // player back, and skips the rest of that tick.
        if (!player.m_9236_().m_46472_().equals(pin.dimension())) {
            PINS.put(player.m_20148_(), pin.movedTo(player.m_9236_().m_46472_(), player.m_20182_()));
            return;
        }
        // Teleport back only once the player has drifted past the slack.
        if (player.m_20182_().m_82557_(pin.at()) > SLACK * SLACK) {
            // The comparison uses squared distance, so drift past 0.3 blocks (0.09 squared) sends
            // the player back to the anchor, keeping their current rotation.
            player.f_8906_.m_9774_(pin.at().f_82479_, pin.at().f_82480_, pin.at().f_82481_,
                    player.m_146908_(), player.m_146909_());
        }
        still(player);
        // Between the pin's start and its end, targets are cleared only once every 20 server
        // ticks, not on every player tick.
        if (player.f_8924_.m_129921_() % 20 == 0) {
            calm(player);
        }
    }

    /**
     * Logging out ends the pin, so the owned flags are cleared and no stale entry is left.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            unpin(player);
        }
    }
}
