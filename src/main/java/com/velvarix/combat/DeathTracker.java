package com.velvarix.combat;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.island.IslandManager;
import com.velvarix.location.Passage;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CDeathReport;
import com.velvarix.server.SurvivalRules;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Remembers the last hit a player took, reports their death to them,
 * and sends them afterwards either to their island or to spawn,
 * holding them hidden and invulnerable while they choose.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class DeathTracker {

	/**
	 * These maps are keyed by player UUID, and their entries are removed on logout or when used.
	 */
	private static final Map<UUID, Float> LAST_BLOW = new HashMap<>();
	private static final Map<UUID, Boolean> DESTINATION = new HashMap<>();

	/**
	 * Held players, with the game time at which their hold runs out.
	 */
	private static final Map<UUID, Long> HELD = new HashMap<>();

	/**
	 * Ninety seconds.
	 */
	private static final long HOLD_TICKS = 90 * 20L;

	private DeathTracker() {}

	/**
	 * The player's answer to where they want to go. A living player
	 * is released and sent at once if held; a dead one is sent when
	 * they respawn.
	 */
	public static void choose(ServerPlayer player, boolean wantIsland) {
		// A player at zero health is treated as dead even while still flagged alive, so the choice
		// is kept for the respawn.
		if (player.m_6084_() && player.m_21223_() > 0.0F) {
			// An answer from a living player who is not held is ignored.
			if (!isHeld(player)) {
				return;
			}
			release(player);
			send(player, wantIsland);
			return;
		}
		DESTINATION.put(player.m_20148_(), wantIsland);
	}

	/**
	 * Holds the player in place: invulnerable, motionless, invisible,
	 * not burning and shown without gear, until they answer or the
	 * hold runs out.
	 */
	public static void hold(ServerPlayer player) {
		// The hold ends at the current game time plus ninety seconds (1800 ticks).
		HELD.put(player.m_20148_(), player.m_9236_().m_46467_() + HOLD_TICKS);
		player.m_20331_(true);
		player.m_20334_(0.0, 0.0, 0.0);
		// This marks the motion as changed, so the cleared velocity is sent to the client.
		player.f_19864_ = true;
		player.m_6842_(true);
		player.m_20340_(false);
		player.m_20095_();
		dress(player, false);
		Passage.pin(player);
	}

	/**
	 * Sends the player's equipment to those tracking them: their real
	 * gear when {@code worn}, otherwise empty slots.
	 */
	private static void dress(ServerPlayer player, boolean worn) {
		List<Pair<EquipmentSlot, ItemStack>> slots = new ArrayList<>();
		for (EquipmentSlot slot : EquipmentSlot.values()) {
			// Real gear is sent as copies, so what goes into the packet does not share the live
			// stacks.
			slots.add(Pair.of(slot, worn
					? player.m_6844_(slot).m_41777_()
					: ItemStack.f_41583_));
		}
		// This goes to those tracking the player, so other players see the held player without
		// gear.
		player.m_284548_().m_7726_().m_8445_(player,
				new ClientboundSetEquipmentPacket(player.m_19879_(), slots));
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// A hold that is still recorded at login is put back in place, with a fresh ninety
		// seconds.
		if (isHeld(player)) {
			hold(player);
		} else if (Passage.pinned(player)) {
			return;
		} else {
			/* Clear what a hold may have left on the player. */
			player.m_20331_(false);
			// An invisibility effect keeps the player invisible, so only a leftover from a hold is
			// cleared.
			if (!player.m_21023_(MobEffects.f_19609_)) {
				player.m_6842_(false);
			}
		}
	}

	public static boolean isHeld(ServerPlayer player) {
		return HELD.containsKey(player.m_20148_());
	}

	private static void release(ServerPlayer player) {
		// Releasing a player who is not held does nothing, so it can be called twice.
		if (HELD.remove(player.m_20148_()) == null) return;
		Passage.unpin(player);
		player.m_20331_(false);
		player.m_6842_(false);
		dress(player, true);
	}

	/**
	 * Keeps held players hidden and not burning while the hold lasts,
	 * then releases them and sends them to their island.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (HELD.isEmpty()) return;
		for (ServerPlayer player : event.getServer().m_6846_()
				.m_11314_()) {
			Long until = HELD.get(player.m_20148_());
			if (until == null) continue;
			if (player.m_9236_().m_46467_() < until) {
				// The empty gear is sent again once a second, in case their real gear was sent to
				// others in the meantime.
				if (player.f_19797_ % 20 == 0) dress(player, false);
				if (player.m_20094_() > 0) {
					player.m_20095_();
				}
				if (!player.m_20145_()) {
					player.m_6842_(true);
				}
				continue;
			}
			// When the hold runs out without an answer, the player goes to their island.
			release(player);
			send(player, true);
		}
	}

	/**
	 * Remembers the last damage each player took, for the death
	 * report.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// The lowest priority makes this the amount left after other handlers have changed it.
		LAST_BLOW.put(player.m_20148_(), event.getAmount());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onDeath(LivingDeathEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// A totem in either hand counts.
		boolean totem = player.m_21205_().m_150930_(Items.f_42747_)
				|| player.m_21206_().m_150930_(Items.f_42747_);
		/* A totem in hand gets no death report. */
		if (totem) return;
		DamageSource source = event.getSource();
		// The hit is taken once, so a later death does not report an old blow; with none recorded
		// it reports 0.
		float amount = LAST_BLOW.getOrDefault(player.m_20148_(), 0F);
		LAST_BLOW.remove(player.m_20148_());
		// The entity to blame comes first, then the direct cause, such as a projectile.
		Entity killer = source.m_7639_() != null
				? source.m_7639_() : source.m_7640_();
		Component attacker = killer == null
				? Component.m_237119_() : killer.m_5446_();
		Component cause = killer == null
				? source.m_6157_(player)
				: Component.m_237110_("death.velvarix.taken_by", attacker);
		PlayerProgress progress = FCCapabilities.get(player);
		boolean hasIsland = progress != null && progress.hasIsland();
		boolean survives = SurvivalRules.survives(source);
		FCNetwork.toPlayer(player,
				new S2CDeathReport(cause, amount, attacker, hasIsland, survives));
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Boolean wants = DESTINATION.remove(player.m_20148_());
		// Leaving the End is not a death, so the stored choice is dropped without sending.
		if (wants == null || event.isEndConquered()) return;
		send(player, wants);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		LAST_BLOW.remove(event.getEntity().m_20148_());
		DESTINATION.remove(event.getEntity().m_20148_());
		SurvivalRules.forget(event.getEntity().m_20148_());
		/* A held player who logs out is released and sent home. */
		if (event.getEntity() instanceof ServerPlayer player
				&& HELD.remove(player.m_20148_()) != null) {
			Passage.unpin(player);
			player.m_20331_(false);
			player.m_6842_(false);
			player.m_21195_(MobEffects.f_19597_);
			player.m_21195_(MobEffects.f_19613_);
			IslandManager.teleportHome(player);
		}
	}

	private static void send(ServerPlayer player, boolean wantIsland) {
		player.m_21195_(MobEffects.f_19597_);
		player.m_21195_(MobEffects.f_19613_);
		if (wantIsland) IslandManager.teleportHome(player);
		else SpawnZone.toSpawn(player);
	}
}
