package com.velvarix.saga;

import com.velvarix.Units;
import com.velvarix.block.entity.MonsterNestBlockEntity;
import com.velvarix.block.entity.TideCairnBlockEntity;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.tide.Breed;
import com.velvarix.entity.tide.TideRegistry;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.inventory.BackpackDrops;
import com.velvarix.item.RodUpgrades;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.Shards;
import com.velvarix.npc.Heart;
import com.velvarix.registry.FCEntities;
import com.velvarix.server.db.Stats;
import com.velvarix.social.Coop;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Occupation of fishing harbours by the tide: its camps, its warden and the
 * waves the warden calls in.
 */
public final class Occupation {

    private Occupation() {}

    /**
     * Garrison one harbour: lift an expired hold, sweep the cleared camps, and
     * raise the camps still owed once the previous wave is gone.
     */
    public static void occupy(ServerLevel level, FishingLocation location) {
        Archipelago archipelago = Archipelago.get(level);
        Archipelago.Holding holding = archipelago.holding(location.id());

        if (holding.wardenDown()) {
            // Held: nothing to do until the hold runs out.
            if (System.currentTimeMillis() < holding.freeUntil()) return;
            // The hold lapsed; the tide takes the harbour again.
            archipelago.reoccupy(location.id());
            // falls through: raise the camps again
        }

        int camps = Threat.camps(location);
        CampGround.sweepOnce(level, location);

        // Once as many camps are cleared as the harbour has, there is nothing left to raise; the
        // repel takes over from here.
        if (holding.campsCleared() >= camps) {
            return;
        }

        // Raising more camps while earlier ones stand would put more up than the harbour is owed.
        int standing = Ruins.standing(level, location);
        if (standing > 0) {
            // Camps are still standing: only note that they were raised.
            if (!holding.raised()) archipelago.markRaised(location.id());
            return;
        }
        // A raised flag with live mobs means the previous wave is still on the field; raising now
        // would stack two waves.
        if (holding.raised() && TideRegistry.mobs(location.id()) > 0) {
            // The last wave is still around.
            return;
        }

        // Only the camps not yet cleared are owed, so a partly cleared harbour gets fewer camps
        // back.
        int cap = camps - holding.campsCleared();
        int raised = Ruins.raiseCamps(level, location, cap);

        // Camps that could not be raised count as cleared.
        archipelago.markRaised(location.id());
        // Each camp short of the cap is cleared by hand; otherwise a harbour with too few free
        // sites could never reach its camp count.
        for (int i = raised; i < cap; i++) archipelago.clearCamp(location.id());

        // The holding is read again because the loop above changed it; if shortfalls alone reached
        // the count, the repel starts here since no camp will ever be broken to trigger it.
        if (raised < cap && archipelago.holding(location.id()).campsCleared() >= camps) {
            TideRepel.begin(level, location);
        }
    }

    /**
     * Keeps an unheld harbour without a warden moving: advances the repel once
     * every camp is cleared, otherwise occupies it again when no wave and no
     * cairn remain.
     */
    public static void heal(ServerLevel level, FishingLocation location) {
        Archipelago archipelago = Archipelago.get(level);
        Archipelago.Holding holding = archipelago.holding(location.id());
        // A held harbour or one whose warden is present is already moving on its own.
        if (holding.wardenDown() || Siege.wardenNear(level, location) != null) return;

        int camps = Threat.camps(location);
        if (holding.campsCleared() < camps) {
            // Occupying while a wave or a cairn remains would raise camps over living tidespawn.
            if (TideRegistry.mobs(location.id()) > 0) return;
            if (Ruins.hasCairns(level, location)) return;
            occupy(level, location);
            return;
        }
        TideRepel.advance(level, location);
    }

    /**
     * Called when a camp of the harbour is broken: counts it, reports the count,
     * frees islanders penned near it and starts the repel once every camp is
     * down.
     */
    public static void onCampBroken(ServerLevel level, ResourceLocation harbour, BlockPos where) {
        if (harbour == null) return;
        FishingLocation location = VelvaRixData.location(harbour).orElse(null);
        if (location == null) return;

        Archipelago archipelago = Archipelago.get(level);
        int total = Threat.camps(location);
        // Extra breaks after the count is full are ignored, so the message never reads more than
        // the total and the repel is not begun twice.
        if (archipelago.holding(harbour).campsCleared() >= total) return;

        int cleared = archipelago.clearCamp(harbour);

        Component name = Component.m_237115_(location.nameKey());
        List<ServerPlayer> nearby = inZone(level, location);
        for (ServerPlayer player : nearby) {
            player.m_5661_(
                    Component.m_237110_("message.velvarix.camp_broken", cleared, total)
                            .m_130940_(ChatFormatting.GOLD),
                    true);
            FeedKind.CAMP.send(player, Component.m_237110_("feed.velvarix.camp_broken", name, cleared, total));
        }
        // Runs in its own loop after every player has had the message and feed.
        for (ServerPlayer player : nearby) Coop.onCampBroken(player);

        if (where != null) Islanders.freePennedNear(level, location, where);

        // Begins only on the break that reaches the total; later breaks return early above.
        if (cleared >= total) TideRepel.begin(level, location);
    }

    /**
     * Spawns the harbour's warden at its site, unless he is already down or
     * already there.
     */
    static void wakeWardenNow(ServerLevel level, FishingLocation location) {
        if (Archipelago.get(level).holding(location.id()).wardenDown()) return;
        if (Siege.wardenNear(level, location) != null) return; // it is already here

        BlockPos at = Ruins.wardenSite(level, location);
        TideWardenEntity warden = FCEntities.TIDE_WARDEN.get().m_20615_(level);
        if (warden == null) return;

        // Centred on the block, facing a fixed yaw of 180.
        warden.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 180.0F, 0.0F);
        warden.setBreed(Breed.of(location.id()));
        // At least 1, so a harbour with zero or negative required hull still gets a valid
        // strength.
        warden.setStrength(Math.max(1, location.requiredHull()), Threat.anger(level));
        warden.setHome(location.id(), null);

        // The lord's own name when there is one; otherwise the harbour's.
        String lord = Heart.lordKey(location.id());
        if (lord != null) warden.nameAs(Component.m_237115_(lord));
        else warden.nameFor(Component.m_237115_(location.nameKey()));

        warden.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
        level.m_7967_(warden);
        level.m_5594_(null, at, SoundEvents.f_215781_, SoundSource.HOSTILE, 3.0F, 0.6F);

        for (ServerPlayer player : inZone(level, location)) {
            FeedKind.CAMP.send(player, Component.m_237115_("title.velvarix.warden_wakes")
                    .m_7220_(Component.m_237113_(". "))
                    .m_7220_(Component.m_237115_("title.velvarix.warden_wakes.sub")));
        }
    }

    /**
     * A {@link TidespawnEntity} was killed: credits the killing player and, if it
     * was a warden, frees the harbour.
     */
    public static void onTidespawnKilled(TidespawnEntity mob, DamageSource source) {
        if (!(mob.m_9236_() instanceof ServerLevel level)) return;

        if (source.m_7639_() instanceof ServerPlayer killer) {
            PlayerProgress progress = FCCapabilities.get(killer);
            int before = progress.tidespawnKills();
            progress.addTidespawnKill();
            Stats.increment(killer, Stats.Key.TIDESPAWN);
            SagaTracker.check(killer);
            SagaTracker.checkTidefall(killer, progress, before);
        }

        if (mob instanceof TideWardenEntity) {
            onWardenKilled(level, mob, source);
        }
    }

    private static void onWardenKilled(ServerLevel level, TidespawnEntity warden, DamageSource source) {
        ResourceLocation harbour = warden.harbour();
        FishingLocation location = harbour == null ? null : VelvaRixData.location(harbour).orElse(null);
        if (location == null) return;

        // Everyone standing in the zone when it dies, plus the killer.
        List<ServerPlayer> present = inZone(level, location);
        // Linked set keeps first-seen order for the broadcast and drops the killer's name if he
        // was already in the zone.
        Set<String> credit = new LinkedHashSet<>();
        for (ServerPlayer player : present) credit.add(player.m_36316_().getName());
        if (source.m_7639_() instanceof ServerPlayer killer) {
            credit.add(killer.m_36316_().getName());
            // A killer outside the zone still receives the rewards below.
            if (!present.contains(killer)) present.add(killer);
        }

        // Liberation, forgetting the repel and scheduling reoccupation happen before the rewards,
        // so the holding already reads as freed.
        Archipelago.get(level).liberate(harbour, credit);
        TideRepel.forget(harbour);
        Reoccupation.schedule(level, harbour);

        // And the rest of the camp with him.
        for (TidespawnEntity other : TideRegistry.of(harbour)) {
            // The warden itself is skipped; it is already dying.
            if (other != warden) other.m_146870_();
        }

        Component name = Component.m_237115_(location.nameKey()).m_130940_(ChatFormatting.AQUA);
        long bounty = Threat.bounty(location);

        for (ServerPlayer player : present) {
            PlayerProgress progress = FCCapabilities.get(player);

            // Guests take a quarter of the bounty and nothing else.
            if (Shards.guest(player, location)) {
                // Integer quarter, floored at 1: a bounty of 10 gives 2, a bounty of 3 gives 1.
                long cut = Math.max(1L, bounty / 4L);
                progress.addCoins(cut);
                player.m_213846_(Component.m_237110_("coop.velvarix.helped_free", name,
                        Units.grouped(cut)).m_130940_(ChatFormatting.AQUA));
                continue;
            }

            // Already freed by this player: no further reward.
            if (!progress.freeHarbour(harbour)) continue;

            progress.addCoins(bounty);
            FeedKind.HARBOUR.send(player, Component.m_237110_("feed.velvarix.harbour_freed", name));

            Stats.increment(player, Stats.Key.HARBOURS);
            BackpackDrops.wardenFelled(player, location);

            // First claim only: the charter built for this harbour.
            if (progress.claimCharter(harbour)) {
                ItemStack charter = Charter.build(location);
                RodUpgrades.give(player, charter);
                player.m_213846_(Component.m_237110_("message.velvarix.charter_granted",
                        charter.m_41786_()).m_130940_(ChatFormatting.GOLD));
            }
        }

        level.m_7654_().m_6846_().m_240416_(
                Component.m_237110_("message.velvarix.harbour_freed", name, String.join(", ", credit))
                        .m_130940_(ChatFormatting.GOLD), false);

        for (ServerPlayer player : present) Coop.onWardenFelled(player);

        Coop.onHarbourFreed(level.m_7654_());

        // Release the islanders who lived here.
        Islanders.release(level, location);

        // Take down the tide's banners over the freed harbour.
        Ruins.clearBanners(level, location);

        level.m_5594_(null, location.anchor(), SoundEvents.f_11736_,
                SoundSource.MASTER, 3.0F, 1.0F);

        // Every online player is refreshed, not only those present, since the harbour's state
        // changed for all.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            SagaTracker.refresh(player);
        }
    }

    /** Asks the cairn the caller belongs to for reinforcements. */
    public static void reinforce(ServerLevel level, TidespawnEntity caller) {
        BlockPos foot = caller.cairn();
        if (foot == null) return;
        if (level.m_7702_(foot) instanceof TideCairnBlockEntity cairn) cairn.reinforce(level);
    }

    /**
     * One wave the warden calls in: up to two tidespawn of his breed around him,
     * as long as fewer than {@code 2 + wave} are already standing near him.
     */
    public static void wardenWave(ServerLevel level, TideWardenEntity warden, int wave) {
        ResourceLocation harbour = warden.harbour();
        FishingLocation location = harbour == null ? null : VelvaRixData.location(harbour).orElse(null);
        if (location == null) return;

        // Count the living tidespawn already around him.
        AABB near = warden.m_20191_().m_82400_(24.0);
        // Count excludes the warden and dead mobs; the box is his bounding box grown by 24 blocks.
        long standing = level.m_6443_(TidespawnEntity.class, near,
                e -> e.m_6084_() && !(e instanceof TideWardenEntity)).size();
        // The cap grows with the wave: wave 0 holds 2, wave 3 holds 5.
        int canHold = 2 + wave;
        if (standing >= canHold) return;

        Breed breed = Breed.of(harbour);
        int tier = Threat.tier(location);
        float scale = Threat.scale(level, location);

        // At most two per call, and never past the cap: with 4 standing and a cap of 5, only one
        // spawns.
        for (int i = 0; i < Math.min(2, canHold - standing); i++) {
            // Four to eight blocks from the warden in a random direction.
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double out = 4.0 + level.f_46441_.m_188500_() * 4.0;
            BlockPos at = MonsterNestBlockEntity.surface(level, new BlockPos(
                    (int) Math.round(warden.m_20185_() + Math.cos(angle) * out),
                    (int) Math.round(warden.m_20186_()),
                    (int) Math.round(warden.m_20189_() + Math.sin(angle) * out)));
            // A spot with no surface is skipped, so a wave may bring fewer than planned.
            if (at == null) continue;

            TidespawnEntity mob = FCEntities.TIDESPAWN.get().m_20615_(level);
            if (mob == null) return;
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0.0F, 0.0F);
            mob.setBreed(breed);
            mob.setKind(breed.roll(level.f_46441_, tier), scale);
            mob.setHome(harbour, null);
            level.m_7967_(mob);
            level.m_8767_(ParticleTypes.f_235898_, at.m_123341_() + 0.5, at.m_123342_() + 0.5,
                    at.m_123343_() + 0.5, 10, 0.3, 0.3, 0.3, 0.01);
        }
    }

    /**
     * Non-spectating players within 300 blocks horizontally and 64 blocks
     * vertically of the harbour's anchor.
     */
    public static List<ServerPlayer> inZone(ServerLevel level, FishingLocation location) {
        BlockPos anchor = location.anchor();
        // A square in the horizontal plane, not a circle: a corner player up to about 424 blocks
        // away still counts.
        double r = 300.0;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()
                    || Math.abs(player.m_20185_() - anchor.m_123341_()) > r
                    || Math.abs(player.m_20189_() - anchor.m_123343_()) > r
                    || Math.abs(player.m_20186_() - anchor.m_123342_()) > 64.0) {
                continue;
            }
            out.add(player);
        }
        return out;
    }
}
