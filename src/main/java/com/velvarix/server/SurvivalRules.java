package com.velvarix.server;

import com.velvarix.FCConfig;
import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.combat.DeathTracker;
import com.velvarix.combat.GearGate;
import com.velvarix.combat.Toughness;
import com.velvarix.corpse.Corpses;
import com.velvarix.duel.Duels;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TidespawnEntity;
import com.velvarix.feed.FeedKind;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Passage;
import com.velvarix.location.SpawnZone;
import com.velvarix.sea.OpenSea;
import com.velvarix.sea.PvpRules;
import com.velvarix.sea.SeaCombat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Survival rules on top of vanilla health, hunger and drowning:
 *
 * <ul>
 *   <li>Hunger can be switched off ({@code noHunger}); otherwise it is drained by this class
 *       at a rate set by {@code hungerScale}.</li>
 *   <li>With {@code noDrowning} players keep water breathing and a full air supply.</li>
 *   <li>Fighting tidespawn or another player puts a player "in combat": healing is blocked
 *       until the combat timer ({@code combatLockTicks} / {@code pvpCombatTicks}) runs out.</li>
 * </ul>
 */
public final class SurvivalRules {

    /** Share of the remaining durability lost by each worn item when washed ashore. */
    private static final float GEAR_TOLL = 0.25F;

    /** Duration of the effects applied when washed ashore. */
    private static final int SALT_TICKS = 20 * 60;

    /**
     * Unused by the shown methods.
     */
    private static final float FAST_REGEN_SATURATION = 0.0F;

    /** player UUID -> server tick of the last tidespawn engagement. */
    private static final Map<UUID, Long> ENGAGED = new ConcurrentHashMap<>();

    /** player UUID -> last tick they traded blows with another player. */
    private static final Map<UUID, Long> DUELLING = new ConcurrentHashMap<>();

    public static boolean inCombat(ServerPlayer player) {
        return tideTicksLeft(player) > 0 || pvpTicksLeft(player) > 0;
    }

    public static boolean inPvp(ServerPlayer player) {
        return pvpTicksLeft(player) > 0;
    }

    public static int combatTicksLeft(ServerPlayer player) {
        return Math.max(tideTicksLeft(player), pvpTicksLeft(player));
    }

    private static int tideTicksLeft(ServerPlayer player) {
        Long since = ENGAGED.get(player.m_20148_());
        if (since == null) {
            return 0;
        }
        long lock = FCConfig.COMMON.combatLockTicks.get();
        // Remaining ticks are the lock minus the elapsed server ticks, e.g. lock 200, engaged at
        // tick 1000, now 1150 gives 50 left.
        long left = lock - (player.f_8924_.m_129921_() - since);
        if (left <= 0) {
            // An expired entry is removed on read, so the map only shrinks when someone asks.
            ENGAGED.remove(player.m_20148_());
            return 0;
        }
        return (int) left;
    }

    public static int pvpTicksLeft(ServerPlayer player) {
        Long since = DUELLING.get(player.m_20148_());
        if (since == null) {
            return 0;
        }
        long lock = FCConfig.COMMON.pvpCombatTicks.get();
        long left = lock - (player.f_8924_.m_129921_() - since);
        if (left <= 0) {
            DUELLING.remove(player.m_20148_());
            return 0;
        }
        return (int) left;
    }

    private static void engage(ServerPlayer player) {
        ENGAGED.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
    }

    private static void engagePvp(ServerPlayer player) {
        // Read before the timestamp is refreshed, so the start message shows only when a fresh
        // fight begins and not on every hit.
        boolean fresh = !inPvp(player);
        DUELLING.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
        // A fight cancels an in-progress departure.
        Departure.cancel(player, "pvp.velvarix.depart.cancel_fight");
        if (fresh) {
            player.m_5661_(
                    Component.m_237110_("pvp.velvarix.fight_started",
                                    FCConfig.COMMON.pvpCombatTicks.get() / 20)
                            .m_130940_(ChatFormatting.RED),
                    true);
        }
        // Push the new state immediately.
        Departure.sendState(player);
    }

    /** Test hook: drop a player into a duel exactly as a landed hit would. */
    public static void tagForTest(ServerPlayer player) {
        engagePvp(player);
    }

    /** Clears both combat timers of the player. */
    public static void forget(ServerPlayer player) {
        ENGAGED.remove(player.m_20148_());
        DUELLING.remove(player.m_20148_());
    }

    private SurvivalRules() {
    }

    /**
     * Refuses an escape while the player is in combat and shows the seconds left.
     * Returns true when the action must NOT proceed.
     */
    public static boolean refuseEscape(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_() || !inCombat(player)) {
            return false;
        }
        // Rounds ticks up to whole seconds with a floor of 1, e.g. 21 ticks show as 2 and 1 tick
        // as 1.
        int seconds = Math.max(1, (combatTicksLeft(player) + 19) / 20);
        player.m_5661_(
                Component.m_237110_("message.velvarix.in_combat", seconds)
                        .m_130940_(ChatFormatting.RED),
                true);
        Departure.sendState(player);
        return true;
    }

    /**
     * In the fishing levels and at spawn only velvarix mobs come from natural spawning,
     * chunk generation, spawners, patrols and reinforcements; every other mob of those
     * spawn types is cancelled.
     */
    @SubscribeEvent
    public static void onNaturalSpawn(MobSpawnEvent.FinalizeSpawn e) {
        MobSpawnType type = e.getSpawnType();
        // Spawns from commands, eggs, breeding and other causes are never filtered here.
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.SPAWNER && type != MobSpawnType.PATROL
                && type != MobSpawnType.REINFORCEMENT) {
            return;
        }
        if (!(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!LocationManager.allowsFishing(level) && !SpawnZone.isSpawn(level)) {
            return; // other levels keep their usual spawning
        }
        var key = ForgeRegistries.ENTITY_TYPES
                .getKey(e.getEntity().m_6095_());
        String ns = key.m_135827_();
        if ("velvarix".equals(ns)) {
            return;
        }
        // Both are set: the first drops the mob from the spawn and the second stops later
        // listeners.
        e.setSpawnCancelled(true);
        e.setCanceled(true);
    }

    private static Entity tideAttacker(DamageSource source) {
        if (source.m_7639_() instanceof TidespawnEntity t) {
            return t;
        }
        if (source.m_7640_() instanceof TidespawnEntity t) {
            return t;
        }
        return null;
    }

    private static boolean fromTheTide(DamageSource source) {
        return source.m_7639_() instanceof TidespawnEntity
                || source.m_7640_() instanceof TidespawnEntity;
    }

    /** True for tidespawn damage, damage with an open-sea attacker, or when invulnerability is configured. */
    public static boolean survives(DamageSource source) {
        return fromTheTide(source)
                || FCConfig.COMMON.invulnerable.get()
                || OpenSea.attackerOf(source) != null;
    }

    private static boolean seaDuel(DamageSource source, LivingEntity target) {
        return target instanceof Player victim
                && OpenSea.pvp(OpenSea.attackerOf(source), victim);
    }

    @SubscribeEvent
    public static void onAttack(LivingAttackEvent e) {
        // Duel mode settles its own hits before any sea or no-PvP rule is checked.
        if (e.getEntity() instanceof Player victim
                && Duels.mayHurt(OpenSea.attackerOf(e.getSource()), victim)) {
            return; // duel-mode fight, decided there
        }
        if (seaDuel(e.getSource(), e.getEntity())) {
            // An armistice between them is broken by the attempt.
            OpenSea.breakTruce(OpenSea.attackerOf(e.getSource()));
            return;
        }
        // Outside duels and sea fights, player hits on players or islanders are cancelled and the
        // attacker is told why.
        if (e.getSource().m_7639_() instanceof Player
                && (e.getEntity() instanceof Player || e.getEntity() instanceof IslanderEntity)) {
            e.setCanceled(true);
            Explain.tell((Player) e.getSource().m_7639_(),
                    e.getEntity() instanceof IslanderEntity ? "islander_peace" : "no_pvp");
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()) {
            return;
        }
        // Tidespawn hits are never blocked.
        if (fromTheTide(e.getSource())) {
            return;
        }
        // Damage with this tag is never blocked, even at spawn.
        if (e.getSource().m_269533_(DamageTypeTags.f_268581_)) {
            return;
        }
        // Away from spawn only harmless sources are blocked; at spawn everything else is.
        if (!SpawnZone.isSpawn(player.m_9236_()) && !harmless(e.getSource())) {
            return;
        }
        e.setCanceled(true);
    }

    /** Damage caused by an entity that is neither a player nor a monster. */
    private static boolean harmless(DamageSource source) {
        // No attacker (fall, fire and the like) or a player attacker counts as not harmless.
        if (source.m_7639_() == null || source.m_7639_() instanceof Player) {
            return false;
        }
        return !(source.m_7639_() instanceof Monster);
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent e) {
        // Hits on tidespawn only start the attacker's combat timer; damage is not scaled.
        if (e.getEntity() instanceof TidespawnEntity && e.getSource().m_7639_() instanceof ServerPlayer p
                && !p.m_7500_() && !p.m_5833_()) {
            engage(p); // striking a tidespawn puts the attacker in combat
            return;
        }
        // A landed duel strike tags both fighters.
        if (e.getEntity() instanceof ServerPlayer duelVictim
                && !duelVictim.m_7500_() && !duelVictim.m_5833_()
                && seaDuel(e.getSource(), duelVictim)) {
            engagePvp(duelVictim);
            if (OpenSea.attackerOf(e.getSource()) instanceof ServerPlayer attacker) {
                engagePvp(attacker);
            }
            return;
        }
        if (!(e.getEntity() instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()) {
            return;
        }
        if (!fromTheTide(e.getSource())) {
            return;
        }

        if (tideAttacker(e.getSource()) instanceof TidespawnEntity mob) {
            // Scale the hit by the mob's threat against the player's armor tier and by the crowd.
            e.setAmount(e.getAmount() * Toughness.incoming(mob.threat(), Toughness.armorTier(player))
                    * crowd(player));
            float hp = player.m_21223_();
            // A single hit never kills a player at nearly full health.
            if (hp >= player.m_21233_() * 0.9f && e.getAmount() >= hp) {
                e.setAmount(Math.max(0.0f, hp - 2.0f));
                player.m_5661_(
                        Component.m_237115_("combat.velvarix.close_call").m_130940_(ChatFormatting.RED),
                        true);
            }
        }
        // Any tidespawn hit starts combat, including one from a source that is not itself a
        // tidespawn mob.
        engage(player);
    }

    /**
     * Gang-up mitigation: with more than two living tidespawn targeting the player within
     * 10 blocks, every hit is scaled by 2 / attackers.
     */
    private static float crowd(ServerPlayer player) {
        var pod = player.m_9236_().m_6443_(TidespawnEntity.class,
                player.m_20191_().m_82400_(10.0),
                x -> x.m_6084_() && x.m_5448_() == player);
        int attackers = pod.size();
        // Example: 4 attackers scale each hit by 0.5; 1 or 2 attackers leave it unchanged.
        return attackers <= 2 ? 1.0f : 2.0f / attackers;
    }

    @SubscribeEvent
    public static void onHeal(LivingHealEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || player.m_7500_() || player.m_5833_()) {
            return;
        }
        if (!LocationManager.allowsFishing(player.m_9236_()) && !SpawnZone.isSpawn(player.m_9236_())) {
            return;
        }
        if (inCombat(player)) {
            e.setCanceled(true);
            // Explain why, at most every 30 seconds.
            if (player.m_21223_() < player.m_21233_() * 0.6f) {
                Explain.tellEvery(player, "no_heal_combat", 30 * 1000L);
            }
            return;
        }
        float scale = FCConfig.COMMON.regenScale.get().floatValue();
        // A scale of 1 or more leaves healing at vanilla; it is never raised.
        if (scale >= 1.0f) {
            return; // vanilla
        }
        if (scale <= 0.0f) {
            e.setCanceled(true);
            return;
        }
        e.setAmount(e.getAmount() * scale);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // A usable totem in hand revives the player.
        if (totemSaved(player)) {
            e.setCanceled(true);
            return;
        }
        Pass.onDeath(player);

        // Only tide, world-boundary-tag, PvP-level player kills or the invulnerable setting lead
        // to in-place revival; other deaths run as vanilla.
        boolean tiderShot = fromTheTide(e.getSource()) || e.getSource().m_269533_(DamageTypeTags.f_268581_);
        // Killed by another player in a PvP level.
        boolean soulShot = PvpRules.pvpLevel(player.m_9236_())
                && OpenSea.attackerOf(e.getSource()) instanceof ServerPlayer;
        if (!tiderShot && !soulShot && !FCConfig.COMMON.invulnerable.get()) {
            return;
        }

        // In a PvP level any death except falling out of the world may leave a corpse.
        boolean pvpZone = PvpRules.pvpLevel(player.m_9236_())
                && !e.getSource().m_276093_(DamageTypes.f_268724_);
        // Corpses.fromDeath is called only when the first two conditions hold, so a corpse is
        // never made outside a PvP level or with corpses off.
        boolean bodyDrops = pvpZone
                && FCConfig.COMMON.corpses.get()
                && Corpses.fromDeath(player, e.getSource()) != null;

        // Any such death in a PvP level washes the player ashore too.
        boolean hurt = tiderShot;
        if (pvpZone && !tiderShot && !soulShot) {
            hurt = true;
        }
        // Resurrection in place.
        e.setCanceled(true);
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0f);
        player.m_36324_().m_150378_(0.0f);
        player.m_20301_(player.m_6062_());
        player.m_20095_();
        player.m_20334_(0.0, 0.0, 0.0);
        player.f_19789_ = 0.0F;
        player.m_21219_();
        // The experience is lost.
        if (player.f_36078_ > 0 || player.f_36079_ > 0) {
            player.m_9174_(0);
            player.f_36080_ = 0.0F;
            player.f_36079_ = 0;
            PlayerSync.resend(player);
        }

        if (soulShot) {
            forget(player);
            Departure.sendState(player);
            SeaCombat.sunk(player, (ServerPlayer) OpenSea.attackerOf(e.getSource()), bodyDrops);
            // When a corpse dropped the gear toll is skipped, so gear is not charged twice.
            washAshore(player, !bodyDrops);
            return;
        }
        if (hurt) {
            forget(player);
            Departure.sendState(player);
            washAshore(player, !bodyDrops);
            return;
        }

        // Falling out of the world puts the player back above the level.
        if (e.getSource().m_276093_(DamageTypes.f_268724_)) {
            // Moves the player 64 blocks above the level's lowest build height at the same x and
            // z.
            player.m_6021_(player.m_20185_(), player.m_9236_().m_5736_() + 64D, player.m_20189_());
        }
        DeathTracker.hold(player);
    }

    /** Uses up a held totem the player may use and applies the vanilla revive. */
    private static boolean totemSaved(ServerPlayer player) {
        ItemStack totem = ItemStack.f_41583_;
        // Only a totem the gear gate allows is used; the first match across the hands wins and one
        // is consumed.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_150930_(Items.f_42747_)
                    && GearGate.allowed(FCCapabilities.get(player), stack)) {
                // Copied before shrinking, so the advancement trigger still sees a totem after the
                // last one is used.
                totem = stack.m_41777_();
                stack.m_41774_(1);
                break;
            }
        }
        if (totem.m_41619_()) {
            return false;
        }
        player.m_36246_(Stats.f_12982_.m_12902_(Items.f_42747_));
        CriteriaTriggers.f_10551_.m_74431_(player, totem);
        player.m_21153_(1.0f);
        player.m_21219_();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 900, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 800, 0));
        // Entity event 35 plays the vanilla totem animation on clients.
        player.m_9236_().m_7605_(player, (byte) 35);
        player.m_20095_();
        player.m_20334_(0.0, 0.0, 0.0);
        player.f_19789_ = 0.0F;
        PlayerSync.resend(player);
        return true;
    }

    /** The shared aftermath of a kill: gear toll, lingering effects and the death hold. */
    private static void washAshore(ServerPlayer player, boolean goodMorning) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // With goodMorning false the loop exits at once, so no gear loses durability.
            if (!goodMorning) {
                break;
            }
            ItemStack gear = player.m_6844_(slot);
            if (gear.m_41619_() || !gear.m_41763_()) {
                continue;
            }
            int worn = gear.m_41776_() - gear.m_41773_();
            // Toll is a quarter of remaining durability, at least 1, e.g. max 100, damage 20 gives
            // 80 left and a toll of 20.
            int toll = Math.max(1, Math.round(worn * GEAR_TOLL));
            // Damage is capped at max minus 1, so the toll never breaks an item.
            gear.m_41721_(Math.min(gear.m_41776_() - 1, gear.m_41773_() + toll));
        }
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SALT_TICKS, 0, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, SALT_TICKS, 0, false, true));
        DeathTracker.hold(player);
        FeedKind.ALERT.send(player, Component.m_237115_("feed.velvarix.washed_ashore"));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        // Leftover invulnerability is cleared unless the player is held or pinned.
        if (player.f_19797_ % 20 == 3 && player.m_20147_()
                && !DeathTracker.isHeld(player) && !Passage.pinned(player)) {
            player.m_20331_(false);
        }
        if (FCConfig.COMMON.noDrowning.get() && player.f_19797_ % 100 == 17) {
            // Effect lasts 300 ticks and is renewed every 100, so it never runs out between
            // renewals.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 300, 0, true, false, false));
            player.m_20301_(player.m_6062_());
        }

        FoodData food = player.m_36324_();
        regen(player, food);
        if (!FCConfig.COMMON.noHunger.get()) {
            hunger(player, food);
            return;
        }
        // With hunger off the food level stays full,
        if (food.m_38702_() < 20) {
            food.m_38705_(20);
        }
        // while saturation and exhaustion stay at zero.
        if (food.m_38722_() > 0.0f) {
            food.m_38717_(0.0f);
        }
        food.m_150378_(0.0f);
    }

    private static final Set<UUID> WARNED = ConcurrentHashMap.newKeySet();

    /** Exhaustion this module has charged each player; the engine's own is discarded. */
    private static final Map<UUID, Float> OWN_EXHAUSTION = new ConcurrentHashMap<>();

    /** Seconds an idle player takes to lose one food or saturation point at scale 1. */
    private static final float IDLE_SECONDS = 4 * 60f;
    /** Ticks between passive regeneration beats. Each beat costs {@link #REGEN_COST}. */
    private static final int REGEN_TICKS = 40;
    private static final float REGEN_COST = 0.6f;

    /** Idle drain per player-tick, derived from {@link #IDLE_SECONDS} and the scale. */
    private static float idlePerTick() {
        float scale = Math.max(0.05f, FCConfig.COMMON.hungerScale.get().floatValue());
        // Example at scale 1: 4 / 4800 per tick, so 4 exhaustion builds in 240 seconds; scale is
        // floored at 0.05.
        return 4f / (IDLE_SECONDS * 20f) * scale;
    }

    /** Drops the player's hunger bookkeeping. */
    public static void forget(UUID id) {
        OWN_EXHAUSTION.remove(id);
        WARNED.remove(id);
    }

    /**
     * Passive regeneration: half a heart every {@link #REGEN_TICKS} ticks out of combat and
     * duels, charged to this module's exhaustion while hunger is on.
     */
    private static void regen(ServerPlayer player, FoodData food) {
        // Runs once every 40 ticks, only when alive and the player's own heal gate allows it.
        if (player.f_19797_ % REGEN_TICKS != 7 || !player.m_6084_()
                || !player.m_36325_()) {
            return;
        }
        if (inCombat(player) || Duels.inDuel(player)) {
            return; // no regeneration while fighting
        }
        boolean charges = !FCConfig.COMMON.noHunger.get();
        // With hunger on, regeneration needs food 18 or more; with hunger off it is free.
        if (charges && food.m_38702_() < 18) {
            return; // only when well fed
        }
        player.m_5634_(1.0f);
        if (charges) {
            OWN_EXHAUSTION.merge(player.m_20148_(), REGEN_COST, Float::sum);
        }
    }

    /**
     * Hunger driven by this module: each tick adds idle exhaustion (more while sprinting or
     * swimming) to the player's own account; every 4 points cost one saturation point, or one
     * food point once saturation is gone. Every two seconds the food level applies its
     * effects and warnings.
     */
    private static void hunger(ServerPlayer player, FoodData food) {
        UUID id = player.m_20148_();
        float idle = idlePerTick();
        // Sprinting costs 1.5 times idle and swimming 1.25 times; sprinting is checked first.
        float due = OWN_EXHAUSTION.getOrDefault(id, 0f) + (player.m_20142_()
                ? idle * 1.5f
                : (player.m_6069_() ? idle * 1.25f : idle));
        // At most one point is spent per tick even if more built up.
        if (due >= 4f) {
            due -= 4f;
            if (food.m_38722_() > 0f) {
                food.m_38717_(Math.max(0f, food.m_38722_() - 1f));
            } else {
                food.m_38705_(Math.max(0, food.m_38702_() - 1));
            }
        }
        food.m_150378_(0f); // the engine's own exhaustion is discarded
        // The carry is capped at 8, so regen costs cannot pile up beyond two more points.
        OWN_EXHAUSTION.put(id, Math.min(due, 8f)); // at most two points are carried over

        // Effects and warnings are checked every 2 seconds, not every tick.
        if (player.f_19797_ % 40 != 5) {
            return;
        }
        int level = food.m_38702_();
        if (level <= 0) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
        } else if (level <= 6) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false, true));
        }
        // Explain the missing regeneration at most every 90 seconds; combat is explained in onHeal.
        if (level < 18 && player.m_21223_() < player.m_21233_() * 0.75f && !inCombat(player)) {
            Explain.tellEvery(player, "no_heal_food", 90 * 1000L);
        }
        if (level <= 6) {
            // The hunger alert shows once per low spell; the flag resets only at food 12 or more,
            // so it won't repeat while food hovers around 6.
            if (WARNED.add(player.m_20148_())) {
                FeedKind.ALERT.send(player, Component.m_237115_("feed.velvarix.hungry"));
            }
        } else if (level >= 12) {
            WARNED.remove(player.m_20148_());
        }
    }
}
