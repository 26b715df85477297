package com.velvarix.fishing;

import com.velvarix.VelvaRix;
import com.velvarix.Units;
import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishRoller;
import com.velvarix.fish.FishSpecies;
import com.velvarix.fish.FishStack;
import com.velvarix.fish.Rarity;
import com.velvarix.fish.Trophies;
import com.velvarix.inventory.Backpacks;
import com.velvarix.item.DiveSuit;
import com.velvarix.item.HarpoonItem;
import com.velvarix.item.OxygenTankItem;
import com.velvarix.item.Tanks;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.progression.ContractTracker;
import com.velvarix.progression.Experience;
import com.velvarix.progression.GoalTracker;
import com.velvarix.progression.Rating;
import com.velvarix.progression.Tournament;
import com.velvarix.saga.IsleTasks;
import com.velvarix.saga.TideRepel;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.SeaTasks;
import com.velvarix.sea.SeaWaters;
import com.velvarix.server.db.Stats;
import com.velvarix.skills.Skills;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Diving: suit air, full-set bonuses and depth limits while submerged, and
 * catches taken underwater.
 *
 * <p>While submerged a player with at least the mask can catch a fish rod-less —
 * but only a fish that lives in the water they are in. A better suit and a
 * harpoon give a heavier, better quality specimen.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Diving {

    /** Maximum dive depth (blocks below surface) per mask tier; index 0 = no mask. */
    private static final int[] DEPTH = { 6, 14, 30, 999 };

    /** Ticks between two dive catches for one player. */
    private static final int CATCH_COOLDOWN = 30;

    /**
     * Holds the level game time of each player's last accepted dive catch.
     */
    private static final Map<UUID, Long> LAST_CATCH = new HashMap<>();

    private Diving() {}

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.m_7500_() || player.m_5833_()) return;

        // This runs before the submerged check. setBonus() does its own water test.
        setBonus(player);

        if (!player.m_5842_()) return;

        // Underwater, an installed tank supplies the air first; otherwise the
        // suit tops the air up with a chance that grows with its air rating.
        DiveSuit.Worn worn = DiveSuit.worn(player);
        int tier = worn.tier();
        // A tank with oxygen refills the air on its own. The suit's chance roll only happens when
        // breatheTank() returns false.
        if (tier > 0 && !breatheTank(player)) {
            int air = player.m_20146_();
            float times = worn.suit().air(worn.pieces());
            // The chance per tick is 1 - 1/times. An air rating of 4 gives 75%, 1 or less gives 0,
            // and 999 or more always gives air.
            boolean give = times >= 999
                    || player.m_217043_().m_188501_() < 1f - 1f / Math.max(1f, times);
            // The suit adds at most one air point per tick, capped at the maximum.
            if (give && air < player.m_6062_()) {
                player.m_20301_(Math.min(player.m_6062_(), air + 1));
            }
        }

        // Pressure hurts once past the diver's depth limit. Checked once a second.
        if (player.f_19797_ % 20 != 3) return;
        int sea = player.m_9236_().m_5736_();
        FishingLocation location = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        // A location's anchor height replaces the level's sea level as the surface.
        if (location != null) sea = location.anchor().m_123342_();
        // Depth is measured from eye height. Surface 63 with eyes at 40.5 gives floor(22.5) = 22.
        int depth = (int) Math.floor(sea - player.m_20188_());
        // Index = tier + suit depth bonus, clamped to the last entry. Tier 1 with bonus 1 gives
        // 30. The last entry, 999, is effectively no limit.
        int limit = DEPTH[Math.min(DEPTH.length - 1, tier + (worn.suit() == null ? 0 : worn.suit().depthBonus()))];
        if (depth > limit) {
            // 2 damage once a second for as long as the diver stays past the limit.
            player.m_6469_(player.m_269291_().m_269063_(), 2f);
            player.m_5661_(Component.m_237110_("diving.velvarix.pressure", new Object[]{limit})
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    /** Full-set bonuses, refreshed every second while in water. */
    private static void setBonus(ServerPlayer player) {
        if (player.f_19797_ % 20 != 0) return;
        DiveSuit.Worn worn = DiveSuit.worn(player);
        if (worn.suit() == null || worn.pieces() < worn.suit().parts()) return;
        if (worn.suit() == DiveSuit.DEEP && player.m_20069_()) {
            // The effect lasts 40 ticks and is refreshed every 20, so it does not lapse while the
            // full set is worn in water.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19593_, 40, 0, true, false, true));
        } else if (worn.suit() == DiveSuit.COMBAT && player.m_20069_()) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, true, false, true));
        }
    }

    /**
     * Breathes from the oxygen tank installed in the chest piece, refilling the
     * air supply. Returns whether the tank supplied this tick's air. A
     * non-eternal tank loses one point every second, or every two seconds with
     * a full combat suit.
     */
    private static boolean breatheTank(ServerPlayer player) {
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        ItemStack tank = Tanks.installed(chest);
        if (!(tank.m_41720_() instanceof OxygenTankItem item)) return false;
        int left = OxygenTankItem.oxygen(tank);
        if (left <= 0) return false;
        // While the tank has oxygen, air is set to maximum every tick.
        player.m_20301_(player.m_6062_());

        DiveSuit.Worn worn = DiveSuit.worn(player);
        boolean paid = worn.suit() == DiveSuit.COMBAT && worn.pieces() >= worn.suit().parts();
        // One point is spent every 20 ticks, or every 40 with a full combat suit. Eternal tanks
        // never drain.
        if (!item.eternal() && player.f_19797_ % (paid ? 40 : 20) == 0) {
            left--;
            OxygenTankItem.setOxygen(tank, left);
            // The lower value is kept by installing the tank back into the chest piece.
            Tanks.install(chest, tank);
            // The warnings fire on exact values, so each one shows once per drain.
            if (left == 30) {
                player.m_5661_(Component.m_237115_("diving.velvarix.tank_low")
                        .m_130940_(ChatFormatting.GOLD), true);
            } else if (left == 0) {
                player.m_5661_(Component.m_237115_("diving.velvarix.tank_empty")
                        .m_130940_(ChatFormatting.RED), true);
            }
        }
        // Returns true even on the tick that spends the last point. The suit takes over from the
        // next tick.
        return true;
    }

    /** The water the player is diving in: the location at their position, else
     *  their current location while in the ocean dimension, else the open-sea
     *  waters, else the starter location. */
    private static FishingLocation diveWater(ServerPlayer player) {
        FishingLocation here = LocationManager.locationAt(player.m_9236_(), player.m_20183_());
        if (here != null) return here;
        if (player.m_9236_().m_46472_().equals(LocationManager.OCEAN)) {
            ResourceLocation current = FCCapabilities.get(player).currentLocation();
            if (current != null) {
                Optional<FishingLocation> trip = VelvaRixData.location(current);
                if (trip.isPresent()) return trip.get();
            }
        }
        if (OpenSea.isSea(player.m_9236_())) {
            FishingLocation sea = SeaWaters.forPlayer(
                    SeaWaters.at(player.m_20185_(), player.m_20189_()), FCCapabilities.get(player));
            if (sea != null) return sea;
        }
        // This can still be null. tryCatch refuses the catch in that case.
        return VelvaRixData.starterLocation().orElse(null);
    }

    // --- Rare-catch pacing for dive catches ----------------------------------
    private static final Map<UUID, Long> LAST_RARE = new HashMap<>();

    /** Minimum ticks since the last paced dive catch before a catch of this
     *  rarity is allowed; zero means the rarity is not paced. */
    private static long rareGap(Rarity rarity) {
        // Gaps are in ticks: 400 is 20 s, 1200 is 1 min, 3600 is 3 min and 12000 is 10 min.
        return switch (rarity) {
            case RARE -> 400L;
            case EPIC -> 1200L;
            case LEGENDARY -> 3600L;
            case MYTHIC -> 12000L;
            default -> 0L;
        };
    }

    /** True when claiming this species has been waited for long enough; a
     *  passed paced catch is recorded as the new last one. */
    private static boolean rareGate(ServerPlayer player, Rarity rarity, long now) {
        long gap = rareGap(rarity);
        if (gap == 0) return true;
        // One timestamp is shared by all paced rarities. A RARE catch also holds back an EPIC for
        // 1200 ticks.
        Long last = LAST_RARE.get(player.m_20148_());
        // A refused attempt does not move the timestamp.
        if (last != null && now - last < gap) return false;
        LAST_RARE.put(player.m_20148_(), now);
        return true;
    }

    private static void refuse(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(key, args).m_130940_(ChatFormatting.RED), true);
    }

    // --- The dive catch ------------------------------------------------------

    /**
     * Resolve a dive catch attempt for the given species. An attempt with no
     * misses gets a quality bonus.
     */
    public static void tryCatch(ServerPlayer player, ResourceLocation speciesId, boolean caught, int misses) {
        Optional<FishSpecies> species = VelvaRixData.species(speciesId);
        FishSpecies fish = species.orElse(null);
        // An unknown species id is ignored without any message.
        if (fish == null) return;
        Component what = Component.m_237115_(fish.nameKey());

        // Either check is enough to keep going. The refusal message is only shown for a successful
        // catch.
        if (!player.m_5842_() && !player.m_20069_()) {
            if (caught) refuse(player, "diving.velvarix.surfaced", what);
            return;
        }
        int tier = DiveSuit.tier(player);
        if (tier <= 0) {
            player.m_5661_(Component.m_237115_("diving.velvarix.need_mask")
                    .m_130940_(ChatFormatting.GOLD), true);
            return;
        }

        long now = player.m_9236_().m_46467_();

        // A miss only plays a sound. It does not start the cooldown.
        if (!caught) {
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11938_, SoundSource.PLAYERS, 0.8f, 1.3f);
            return;
        }

        // Per-player cooldown between dive catches.
        Long last = LAST_CATCH.get(player.m_20148_());
        if (last != null && now - last < CATCH_COOLDOWN) {
            refuse(player, "diving.velvarix.too_fast", what);
            return;
        }
        // The cooldown starts here, so the water and rarity refusals below still cost a cooldown.
        LAST_CATCH.put(player.m_20148_(), now);

        // The species has to live in this water; common fish live everywhere.
        FishingLocation location = diveWater(player);
        if (location == null) {
            refuse(player, "diving.velvarix.no_water", what);
            return;
        }
        // COMMON species pass in any water, whether or not they are listed.
        boolean lives = location.fish().stream().anyMatch(e -> e.species().equals(speciesId))
                || species.get().rarity() == Rarity.COMMON;
        if (!lives) {
            VelvaRix.LOGGER.info("[VelvaRix] dive catch refused: {} does not live in {}",
                    speciesId, location.id());
            refuse(player, "diving.velvarix.not_here", what);
            return;
        }

        ItemStack hand = player.m_21205_();
        boolean harpoon = hand.m_41720_() instanceof HarpoonItem;
        boolean speared = harpoon || hand.m_41720_() instanceof TridentItem;

        // Each harpoon catch costs one point of durability.
        if (harpoon) {
            // The durability is spent before the rarity gate, so a catch that slips still wears
            // the harpoon.
            hand.m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_12520_, SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        VelvaRix.LOGGER.debug("[VelvaRix] dive catch: {} {} tier {} caught {}",
                player.m_36316_().getName(), speciesId, tier, caught);

        // Rare species are paced even for divers — see rareGate.
        if (!rareGate(player, fish.rarity(), now)) {
            VelvaRix.LOGGER.info("[VelvaRix] dive catch slipped: {} claimed {} too soon after the last rare one",
                    player.m_36316_().getName(), speciesId);
            // Remaining wait in whole seconds, at least 1. EPIC with 500 ticks elapsed gives
            // 700/20 = 35 s. From 60 s up it is shown as minutes rounded up, so 130 s shows as 3.
            long wait = Math.max(1L, (rareGap(fish.rarity())
                    - (now - LAST_RARE.getOrDefault(player.m_20148_(), now))) / 20L);
            refuse(player, "diving.velvarix.rare_slipped", what,
                    wait >= 60 ? ((wait + 59) / 60) + " мин" : wait + " с");
            player.m_284548_().m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11938_, SoundSource.PLAYERS, 0.8f, 1.3f);
            return;
        }

        PlayerProgress progress = FCCapabilities.get(player);

        // A better suit and a harpoon pull a heavier, better quality specimen.
        float weight = fish.minWeight()
                + (fish.maxWeight() - fish.minWeight()) * player.m_217043_().m_188501_()
                * (0.45f + 0.15f * tier + (harpoon ? 0.2f : 0f));
        // Tier 2 with a harpoon and no misses gives 40 + 20 + 18 + 8 = 86. A trident adds 10
        // instead of 18.
        int quality = 40 + tier * 10 + (harpoon ? 18 : speared ? 10 : 0) + (misses == 0 ? 8 : 0);
        int value = FishRoller.computeValue(fish, weight, quality, progress, location);

        ItemStack fishStack = FishStack.create(fish, weight, quality, value,
                player.m_36316_().getName(), location.id());
        // Dive catches go through Backpacks.give, not CatchChoices, so no keep-or-release prompt
        // is made.
        Backpacks.give(player, fishStack);

        // All catch hooks run after the fish is handed over. A single sync follows them all.
        progress.recordCatch(fish.id(), weight, fish.rarity().ordinal());
        IsleTasks.onCatch(player, progress, location, fish, weight);
        TideRepel.onCatch(player, location);
        IsleTasks.onDeed(player, location, "dive");
        Pass.onCatch(player, fish, weight, location);
        ContractTracker.onCatch(player, fish.id(), weight, fish.rarity(), location.id());
        SeaTasks.onCatch(player, fish.rarity());
        Tournament.onCatch(player, fish, weight);
        Rating.onCatch(player, fish, weight, location, progress);
        Skills.onCatch(player, fish.rarity());
        Experience.grant(player, Experience.forCatch(fish.rarity(), weight), "catch");
        GoalTracker.check(player);
        Stats.increment(player, Stats.Key.CATCHES);
        Trophies.onCatch(player, fish, weight, value,
                speared && !hand.m_41619_() ? hand.m_41786_()
                        : Component.m_237115_(speared ? "grade.velvarix.by_spear" : "grade.velvarix.by_hand"),
                Component.m_237115_(location.nameKey()));
        FCCapabilities.sync(player, progress);

        player.m_5661_(Component.m_237110_("diving.velvarix.caught",
                            new Object[]{Component.m_237115_(fish.nameKey()), Units.kg(weight, 2)})
                            .m_130940_(ChatFormatting.AQUA), true);
        player.m_284548_().m_8767_(ParticleTypes.f_123772_, player.m_20185_(), player.m_20188_(),
                player.m_20189_(), 12, 0.4, 0.3, 0.4, 0.05);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                SoundEvents.f_11782_, SoundSource.PLAYERS, 0.9f, 1.1f);
    }
}
