/*
 * Runs a stamina-limited sword guard on the server. Each player's state lives in a Guard held in
 * GUARDS, keyed by UUID; an entry is created on demand and dropped once it is full, lowered and
 * unlocked. set raises or lowers the guard, swings lower and lock it, and the end-of-tick handler
 * drains, regenerates and breaks it. onAttack cancels frontal hits while the guard is up and
 * charges stamina for them. Every state change goes through sync, which keeps the movement
 * modifier matching raised and sends an S2CParry.
 */
package com.velvarix.combat;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CParry;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "velvarix")
public final class Parry {
    public static final float MAX = 100f;          // guard stamina
    /**
     * Held from a full 100, the 9-point raise cost leaves 91, which lasts about 128 ticks at
     * roughly 0.714 per tick.
     */
    public static final float DRAIN = 100f / 140f; // per tick while held (≈7s total)
    public static final float HIT_COST = 14f;      // a blocked hit shaves some off…
    /**
     * At 1.25 per tick, stamina refills from 0 to MAX in 80 ticks once REGEN_DELAY has passed.
     */
    public static final float REGEN = 100f / 80f;  // ~4s fully recovered
    public static final int REGEN_DELAY = 20;      // 1s after lowering before regen
    /**
     * After a break, tick() spends 20 ticks counting lowered and 24 ticks regenerating to 30, so
     * exhaustion ends 44 ticks later.
     */
    public static final float RECOVER = 30f;       // run dry → must rebuild this much
    /**
     * This is one more than RAISE_COST, so a permitted raise always leaves at least 1 stamina.
     */
    public static final float MIN_RAISE = 10f;

    // raising isn't free stamina, and a fresh swing locks the guard a beat — no snap-blocking
    public static final float RAISE_COST = 9f;
    public static final int RERAISE_TICKS = 8;
    public static final int ATTACK_LOCK_TICKS = 12;

    /**
     * All fields are public and mutable, and both Parry's event handlers and tick() write them
     * directly.
     */
    public static final class Guard {
        public float stamina = MAX;
        public boolean raised, exhausted;
        public int lowered = REGEN_DELAY, lock;

        /**
         * All three conditions must hold: not exhausted, lock run out, and at least MIN_RAISE
         * stamina.
         */
        public boolean canRaise() { return !exhausted && lock <= 0 && stamina >= MIN_RAISE; }

        public void raise() { raised = true; lowered = 0; stamina = Math.max(0, stamina - RAISE_COST); }

        /**
         * Math.max keeps whichever lock is longer, so lowering with the 8-tick re-raise lock never
         * shortens a 12-tick attack lock already set.
         */
        public void lower(int lock) { raised = false; this.lock = Math.max(this.lock, lock); }

        /** End-of-tick upkeep. Returns true only for the tick the guard breaks. */
        public boolean tick() {
            // The lock counts down every tick whether the guard is raised or lowered.
            if (lock > 0) lock--;
            if (raised) {
                lowered = 0; stamina -= DRAIN;
                // Once it breaks, raised turns false, so later ticks go to the regen branch and
                // this returns true only once per break.
                if (stamina <= 0) { stamina = 0; raised = false; exhausted = true; return true; }
            } else {
                // Regen waits until lowered reaches REGEN_DELAY. Because of the else, the tick
                // that reaches the delay does not regenerate.
                if (lowered < REGEN_DELAY) lowered++;
                else if (stamina < MAX) stamina = Math.min(MAX, stamina + REGEN);
                if (exhausted) {
                    // exhaustion ends once enough stamina has come back
                    if (stamina >= RECOVER) exhausted = false;
                }
            }
            return false;
        }

        /** Deflected a hit. Returns true if it broke the guard. */
        public boolean hit() {
            stamina -= HIT_COST;
            // Example: from 20 a hit leaves 6, but from 10 it breaks. Resetting lowered here
            // restarts the regen delay after a break.
            if (stamina <= 0) { stamina = 0; raised = false; exhausted = true; lowered = 0; return true; }
            return false;
        }

        public float fraction() { return stamina / MAX; }
    }

    /**
     * Entries are created by guard() and removed by onTick and onLogout, so a missing entry means
     * a fresh Guard.
     */
    private static final Map<UUID, Guard> GUARDS = new ConcurrentHashMap<>();

    private Parry() {}

    /**
     * Only SwordItem counts, so other held items can neither raise the guard nor keep it up.
     */
    public static boolean holdsBlade(LivingEntity entity) {
        return entity.m_21205_().m_41720_() instanceof SwordItem;
    }

    private static Guard guard(ServerPlayer player) {
        return GUARDS.computeIfAbsent(player.m_20148_(), id -> new Guard());
    }

    public static void set(ServerPlayer player, boolean up) {
        Guard g = guard(player);
        if (up) {
            // A guard that is already raised returns here, so repeated raise requests never charge
            // RAISE_COST twice.
            if (g.raised || !holdsBlade(player) || player.m_5833_() || !g.canRaise()) {
                // Passing false sends the packet to this player only.
                if (!g.raised) sync(player, g, false); // tell the client the guard stayed down
                return;
            }
            g.raise();
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11677_, SoundSource.PLAYERS, 0.6f, 1.5f);
            sync(player, g, true);
        } else if (g.raised) {
            // This blocks a raise for 8 ticks after lowering.
            g.lower(RERAISE_TICKS);
            sync(player, g, true);
        }
    }

    // a swing drops the guard and locks it a beat
    @SubscribeEvent
    public static void onSwing(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Guard g = GUARDS.get(player.m_20148_());
        // A swing creates an entry only for a player holding a sword, so the 12-tick lock is
        // recorded only where a raise could happen.
        if (g == null) { if (!holdsBlade(player)) return; g = guard(player); }
        boolean was = g.raised;
        g.lower(ATTACK_LOCK_TICKS);
        if (was) sync(player, g, true); // others see the guard drop
    }

    private static final java.util.UUID SLOW_ID =
            java.util.UUID.fromString("7c1f9b2e-4a61-4d0e-9f3a-5b8d2c6e1a47");
    private static final double SLOW = -0.45; // movement penalty while the guard is up

    private static void slow(ServerPlayer player, boolean on) {
        var inst = player.m_21051_(Attributes.f_22279_);
        if (inst == null) return;
        // Looking the modifier up by SLOW_ID means repeated syncs never stack it.
        boolean has = inst.m_22111_(SLOW_ID) != null;
        // MULTIPLY_TOTAL with -0.45 scales the final speed by 0.55.
        if (on && !has) inst.m_22118_(new AttributeModifier(
                SLOW_ID, "velvarix parry", SLOW, AttributeModifier.Operation.MULTIPLY_TOTAL));
        else if (!on && has) inst.m_22120_(SLOW_ID);
    }

    /**
     * Every caller passes the guard it has just changed, so the modifier and clients see the new
     * state.
     */
    private static void sync(ServerPlayer player, Guard g, boolean others) {
        slow(player, g.raised);
        var pkt = new S2CParry(player.m_19879_(), g.raised, g.stamina, g.exhausted);
        if (others) {
            FCNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), pkt);
        } else {
            FCNetwork.toPlayer(player, pkt);
        }
    }

    public static boolean active(ServerPlayer player) {
        // Reads the map without creating an entry, unlike guard().
        Guard g = GUARDS.get(player.m_20148_());
        return g != null && g.raised;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        Guard g = GUARDS.get(player.m_20148_());
        if (g == null) return;
        // stamina only drains while held; always regenerates otherwise (even with no blade)
        if (g.raised && (!holdsBlade(player) || player.m_5833_())) {
            g.raised = false; // blade stowed or spectating
            sync(player, g, true);
        }
        if (g.tick()) { broken(player); sync(player, g, true); }
        // Stamina only reaches MAX once lowered has reached REGEN_DELAY and exhaustion has
        // cleared. A removed entry therefore matches a new Guard, and recreating it loses nothing.
        if (!g.raised && g.stamina >= MAX && g.lock <= 0) GUARDS.remove(player.m_20148_());
    }

    private static void broken(ServerPlayer player) {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12347_, SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Players who never raised a guard, or whose entry was removed, are skipped before any
        // work.
        if (!active(player)) return;

        DamageSource source = event.getSource();
        // damage of these kinds can't be parried
        if (source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268415_)
                || source.m_269533_(DamageTypeTags.f_268745_) || source.m_269533_(DamageTypeTags.f_268549_)) return;

        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        Vec3 origin = source.m_7270_();
        // A source without a position cannot be checked against the facing, so the hit goes
        // through.
        if (origin == null) return;

        // guard only covers the front
        Vec3 facing = player.m_20252_(1f).m_82542_(1, 0, 1).m_82541_();
        Vec3 fromSrc = origin.m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // When the 0.2 threshold check returns, the hit is not cancelled and costs no stamina.
        if (facing.m_82526_(fromSrc) < 0.2) return;

        event.setCanceled(true);
        // The entry exists because active() succeeded above; guard() just fetches it.
        Guard g = guard(player);
        boolean broken = g.hit();

        var level = player.m_284548_();
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12346_, SoundSource.PLAYERS, 1f, 1.2f + level.f_46441_.m_188501_() * 0.2f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11668_, SoundSource.PLAYERS, 0.25f, 1.9f);
        Vec3 spark = player.m_146892_().m_82549_(facing.m_82490_(0.7)).m_82492_(0, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123797_, spark.f_82479_, spark.f_82480_, spark.f_82481_, 12, 0.15, 0.15, 0.15, 0.25);
        level.m_8767_(ParticleTypes.f_175830_, spark.f_82479_, spark.f_82480_, spark.f_82481_, 6, 0.1, 0.1, 0.1, 0.1);
        player.m_21205_().m_41622_(1, player, p -> p.m_21190_(InteractionHand.MAIN_HAND));
        if (broken) broken(player);
        // A plain deflection updates only the blocker's stamina. A break also changes raised, so
        // it is sent to tracking players too.
        sync(player, g, broken); // only a break is sent to everyone

        // This branch applies when the attacker is itself the direct source. The else branch
        // covers a separate direct entity, such as a projectile, and leaves the attacker alone.
        if (attacker instanceof LivingEntity living && direct == attacker) {
            // stagger the melee attacker
            living.m_147240_(0.7, player.m_20185_() - living.m_20185_(), player.m_20189_() - living.m_20189_());
            living.f_19864_ = true; // forced shove must reach the client
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 2, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 25, 1, false, false));
        } else if (direct != null && direct != attacker) {
            direct.m_20256_(direct.m_20184_().m_82490_(-0.4)); // projectiles knocked back
            direct.f_19864_ = true; // push the new velocity to the client
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removing the modifier too means no slow stays on the player after the guard state is
        // gone.
        GUARDS.remove(e.getEntity().m_20148_());
        if (e.getEntity() instanceof ServerPlayer player) slow(player, false);
    }
}
