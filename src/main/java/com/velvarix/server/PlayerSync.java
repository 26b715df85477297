package com.velvarix.server;

import com.velvarix.VelvaRix;
import com.velvarix.combat.DeathTracker;
import com.velvarix.location.Passage;
import com.velvarix.location.SpawnZone;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetHealthPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Resends experience, health, food and effects to the player on dimension change,
 * respawn and login, clears leftover flags, and settles the player after a teleport.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class PlayerSync {

    private PlayerSync() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resend(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) resend(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Flags are cleared before resending so the client gets the corrected state.
            unstuck(player);
            resend(player);
            SpawnZone.rescueBuried(player);
        }
    }

    /**
     * Undoes flags left on a player outside creative and spectator mode.
     *
     * <ul>
     *   <li>{@code invulnerable}: always cleared.</li>
     *   <li>{@code invisible}: cleared unless the player has the invisibility effect.</li>
     * </ul>
     *
     * A player pinned by a passage or held by the death tracker is left alone.
     */
    public static void unstuck(ServerPlayer player) {
        // Creative and spectator players may carry these flags on purpose.
        if (player.m_7500_() || player.m_5833_()) return;

        // The held character is ours, do not touch it.
        if (Passage.pinned(player)) return;
        if (DeathTracker.isHeld(player)) return;

        if (player.m_20147_()) {
            player.m_20331_(false);
            VelvaRix.LOGGER.info("[VelvaRix] cleared a leftover invulnerable flag on {}",
                    player.m_36316_().getName());
        }
        // Invisibility from the potion effect is kept; any other invisibility is removed.
        if (player.m_20145_() && !player.m_21023_(MobEffects.f_19609_)) {
            player.m_6842_(false);
        }
    }

    // A jump of 10 blocks or more between ticks, or a change of dimension, is treated
    // as a teleport.
    private static final Map<UUID, Vec3> LAST = new ConcurrentHashMap<>();
    private static final Map<UUID, ResourceKey<Level>> LAST_DIM = new ConcurrentHashMap<>();
    private static final double JUMP = 10.0;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;

        // Once a second.
        if (player.f_19797_ % 20 == 11) unstuck(player);

        UUID id = player.m_20148_();
        Vec3 now = player.m_20182_();
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        // Position and dimension are always recorded first, so the next tick compares against this
        // one.
        Vec3 before = LAST.put(id, now);
        ResourceKey<Level> beforeDim = LAST_DIM.put(id, dim);

        // The first tick after login only records; it is not treated as a teleport.
        if (before == null) return;
        // Dimension keys are compared by reference. Distances are squared, so the limit is 100 for
        // a jump of 10 blocks.
        if (beforeDim == dim && before.m_82557_(now) < JUMP * JUMP) return;
        afterTeleport(player);
    }

    /** After a teleport: full air, no fall distance, fire out unless in lava, motion stopped. */
    public static void afterTeleport(ServerPlayer player) {
        // Fills air to the maximum so a teleport out of water does not leave the player short of
        // breath.
        player.m_20301_(player.m_6062_());
        player.m_183634_();
        if (player.m_6060_() && !player.m_20077_()) player.m_20095_();
        player.m_20256_(Vec3.f_82478_);
        // Marks motion as changed so the zeroed velocity is sent to the client.
        player.f_19864_ = true;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping both entries stops the maps growing and keeps a rejoin from looking like a
        // teleport.
        LAST.remove(event.getEntity().m_20148_());
        LAST_DIM.remove(event.getEntity().m_20148_());
    }

    public static void resend(ServerPlayer player) {
        // Without a connection there is nothing to send to, as can happen early in login.
        if (player.f_8906_ == null) return;
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                player.f_36080_, player.f_36079_, player.f_36078_));
        player.f_8906_.m_9829_(new ClientboundSetHealthPacket(
                player.m_21223_(), player.m_36324_().m_38702_(),
                player.m_36324_().m_38722_()));
        // Resends abilities and inventory, which the client may lose across dimension changes.
        player.m_9233_();
        player.m_6885_();
        // Each active effect goes as its own packet for the player's entity id.
        for (MobEffectInstance effect : player.m_21220_()) {
            player.f_8906_.m_9829_(new ClientboundUpdateMobEffectPacket(
                    player.m_19879_(), effect));
        }
    }
}
