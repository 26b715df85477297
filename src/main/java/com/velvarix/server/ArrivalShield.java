package com.velvarix.server;

import com.velvarix.duel.Duels;
import com.velvarix.location.Passage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Getting there is not being attacked.
 *
 * <p>A player who logs in, respawns or changes dimension is shielded: attacks on them are
 * cancelled and mobs cannot target them. Players in creative or spectator mode are not
 * covered, and a player in a duel gets no protection from it.
 *
 * <p>The shield comes down the moment the player moves far enough from where they arrived,
 * attacks something, or after {@value #MAX_TICKS} ticks, whichever comes first.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ArrivalShield {

    /** How long one lasts however still you stand. */
    private static final int MAX_TICKS = 400;

    /** Horizontal distance from the arrival point that ends the shield. */
    private static final double MOVED = 0.6;

    /**
     * until is an absolute server tick count, not a countdown.
     */
    private record Shield(Vec3 at, long until) {}

    private static final Map<UUID, Shield> SHIELDS = new ConcurrentHashMap<>();

    private ArrivalShield() {}

    /** Called on arrival. */
    public static void cover(ServerPlayer player) {
        // Creative and spectator players are never entered, so they are never shielded.
        if (player.m_7500_() || player.m_5833_()) return;
        SHIELDS.put(player.m_20148_(),
                new Shield(player.m_20182_(), player.f_8924_.m_129921_() + MAX_TICKS));

        // Mobs nearby that are already after the player lose their target.
        for (Mob mob : player.m_284548_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(32.0), m -> m.m_5448_() == player)) {
            mob.m_6710_(null);
        }
    }

    public static boolean covered(Entity entity) {
        // The duel check runs on every call. A player in a duel keeps the entry but is not
        // protected while the duel lasts.
        return entity instanceof ServerPlayer p
                && SHIELDS.containsKey(p.m_20148_()) && !Duels.inDuel(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cover(p);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cover(p);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cover(p);
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        Shield shield = SHIELDS.get(player.m_20148_());
        if (shield == null) return;

        // While the player is pinned in place the shield is renewed rather than counted down.
        if (Passage.pinned(player)) {
            // Renewing also moves the anchor point, so a pin ending elsewhere does not immediately
            // break the shield.
            SHIELDS.put(player.m_20148_(),
                    new Shield(player.m_20182_(), player.f_8924_.m_129921_() + MAX_TICKS));
            return;
        }

        // Only horizontal movement counts, so falling onto the ground after arriving does not.
        double dx = player.m_20185_() - shield.at().f_82479_;
        double dz = player.m_20189_() - shield.at().f_82481_;
        // Squared distances avoid a square root. 0.36 corresponds to 0.6 blocks.
        if (dx * dx + dz * dz > MOVED * MOVED
                || player.f_8924_.m_129921_() > shield.until()) {
            SHIELDS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttacked(LivingAttackEvent event) {
        if (covered(event.getEntity())) event.setCanceled(true);
    }

    /** Mobs cannot pick a covered player as their target. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTarget(LivingChangeTargetEvent event) {
        if (covered(event.getNewTarget())) event.setCanceled(true);
    }

    /** A covered player who attacks something loses the shield. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHit(AttackEntityEvent event) {
        if (!covered(event.getEntity())) return;
        // Because removal goes through covered(), a duelling player's attack does not clear the
        // entry.
        SHIELDS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs for any player type; removal of an absent key is harmless.
        SHIELDS.remove(event.getEntity().m_20148_());
    }
}
