/*
 * Keeps a PlayerProgress object on players and mirrors it to that player's client. Providers are
 * attached as players are built, and progress is copied across clones. A full sync packet goes out
 * on login, dimension change and respawn, and at the end of any server tick that leaves the
 * progress dirty. Every sync first refreshes the premium mirror from Premium and then clears the
 * dirty flag, so the flag only tracks changes made since the last packet.
 */
package com.velvarix.capability;

import com.velvarix.VelvaRix;
import com.velvarix.data.VelvaRixData;
import com.velvarix.economy.Crates;
import com.velvarix.economy.Premium;
import com.velvarix.island.Smokehouse;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSyncProgress;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Attaches, clones, and synchronizes {@link PlayerProgress}. */
public final class FCCapabilities {
    public static final Capability<PlayerProgress> PLAYER_PROGRESS =
            CapabilityManager.get(new CapabilityToken<>() {});

    private FCCapabilities() {}

    public static Optional<PlayerProgress> of(Player player) {
        return player.getCapability(PLAYER_PROGRESS).resolve();
    }

    /**
     * Unlike of(), throws IllegalStateException naming the player when no provider is attached, so
     * the login, dimension and respawn handlers assume the capability exists.
     */
    public static PlayerProgress get(Player player) {
        return of(player).orElseThrow(() -> new IllegalStateException(
                "VelvaRix progress capability missing on " + player.m_7755_().getString()));
    }

    @SubscribeEvent
    public static void attach(AttachCapabilitiesEvent<Entity> event) {
        if (!(event.getObject() instanceof Player player)) return;
        if (player.m_9236_().m_5776_()) return;
        // The presence check keeps a second provider from being added when PLAYER_PROGRESS is
        // already supplied for this entity.
        if (!player.getCapability(PLAYER_PROGRESS).isPresent()) {
            event.addCapability(VelvaRix.id("player_progress"), new PlayerProgressProvider());
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        // The original's capabilities must be revived before reading, or of() on it yields empty
        // and the new entity keeps fresh defaults; they are invalidated again once the copy is
        // done.
        event.getOriginal().reviveCaps();
        of(event.getOriginal()).ifPresent(old ->
                of(event.getEntity()).ifPresent(fresh -> fresh.copyFrom(old)));
        event.getOriginal().invalidateCaps();
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerProgress progress = get(player);
        // The starter unlock and voucher settlement run before sync, so the first packet after
        // login already carries their results.
        grantStarterAccess(progress);
        Crates.settleVoucher(player);
        sync(player, progress);
    }

    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, get(player));
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sync(player, get(player));
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Uses of() rather than get(), so a player without the provider is skipped instead of
        // throwing every tick; the cooldown and Smokehouse run first so their changes go out in
        // the same tick.
        of(player).ifPresent(progress -> {
            progress.tickCooldown();
            Smokehouse.tick(player, progress);
            if (progress.isDirty()) sync(player, progress);
        });
    }

    private static void grantStarterAccess(PlayerProgress progress) {
        VelvaRixData.starterLocation().ifPresent(loc -> progress.unlock(loc.id()));
    }

    public static void sync(ServerPlayer player, PlayerProgress progress) {
        // The premium figure is read fresh by the player's id on every send, so the client gets
        // the current balance even when nothing else changed.
        progress.setPremiumMirror(Premium.balance(player.m_20148_()));
        FCNetwork.toPlayer(player, new S2CSyncProgress(progress));
        progress.clearDirty();
    }

    public static void sync(ServerPlayer player) {
        of(player).ifPresent(p -> sync(player, p));
    }
}
