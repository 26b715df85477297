package com.velvarix.entity.titan;

import com.velvarix.entity.CannonballEntity;
import com.velvarix.entity.ShipEntity;
import com.velvarix.sea.SeaClash;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Shared rules for the sea titans (Leviathan, Megalodon, Kraken): the boss bar upkeep, the
 * through-scales damage table, the water quake, ship strikes, armour wear and the despawn leash.
 */
public interface SeaTitan {

    float CANNON = 1.00f;   // cannonballs hit at full strength
    float BLAST = 0.5f;     // blast damage at half strength
    float SCRATCH = 0.06f;  // everything else is a scratch

    Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    /** The titan's id, e.g. "leviathan". */
    String titanId();

    /** The titan's boss bar. */
    ServerBossEvent bar();

    // --- The shared rules ---

    /** The damage a titan actually takes; players whose blows only scratch are told so at most every 15 seconds. */
    static float throughScales(LivingEntity titan, DamageSource source, float amount) {
        // Damage that bypasses invulnerability, such as commands, passes untouched before any
        // other rule.
        if (source.m_269533_(DamageTypeTags.f_268738_)) return amount;
        // Checked on the direct entity, so the cannonball rule wins over the explosion rule when
        // both apply.
        if (source.m_7640_() instanceof CannonballEntity) return amount * CANNON;
        if (source.m_269533_(DamageTypeTags.f_268415_)) return amount * BLAST;
        // Only players are told; every other source is scratched silently.
        if (source.m_7639_() instanceof ServerPlayer player) {
            long now = System.currentTimeMillis();
            Long last = TOLD.get(player.m_20148_());
            // The 15000 ms gap holds per player across all titans, since the map is shared.
            if (last == null || now - last > 15000) {
                TOLD.put(player.m_20148_(), now);
                player.m_5661_(Component.m_237115_("titan.velvarix.scales")
                        .m_130940_(ChatFormatting.GOLD), true);
            }
        }
        return amount * SCRATCH;
    }

    /**
     * Strikes every ship at sea within {@code shipReach} for {@code shipDamage}, then hurts every
     * player within {@code playerReach} for {@code playerDamage} and throws them upward. A
     * {@code playerDamage} of zero or less leaves the players alone.
     */
    static void quake(LivingEntity titan, double shipReach, int shipDamage, double playerReach, float playerDamage) {
        if (!(titan.m_9236_() instanceof ServerLevel level)) return;
        AABB ships = titan.m_20191_().m_82400_(shipReach);
        for (ShipEntity ship : level.m_6443_(ShipEntity.class, ships,
                s -> s.atSea() && !s.m_213877_())) {
            strikeShip(titan, ship, shipDamage);
        }
        // Ships are struck first either way; a non-positive player damage stops after that.
        if (playerDamage <= 0) return;
        for (ServerPlayer p : level.m_6443_(ServerPlayer.class,
                titan.m_20191_().m_82400_(playerReach), p -> !p.m_7500_() && !p.m_5833_())) {
            p.m_6469_(titan.m_269291_().m_269333_(titan), playerDamage);
            p.m_5997_(0.0, 0.6, 0.0);
            p.f_19864_ = true;
        }
    }

    /** Batters the ship by {@code damage} scaled by its hull's armour, at least one point. */
    static void strikeShip(LivingEntity titan, ShipEntity ship, int damage) {
        // Rounded after scaling by hull armour, never below 1, e.g. damage 2 at armour 0.3 gives
        // 0.6, rounded to 1.
        int dealt = (int) Math.max(1, Math.round(damage * SeaClash.armour(ship.hull())));
        SeaClash.batter(ship, dealt, null);
    }

    /** Wears each damageable armour piece by {@code share} of its durability, at least 4 points. */
    static void crackArmour(ServerPlayer player, float share) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack piece = player.m_6844_(slot);
            if (piece.m_41619_() || !piece.m_41763_()) continue;
            // e.g. a piece with 363 durability at 0.035 wears 13; anything under about 115
            // durability wears the floor of 4.
            int wear = Math.max(4, Math.round(piece.m_41776_() * share));
            // The callback breaks the item in that slot if the wear uses it up.
            piece.m_41622_(wear, player, p -> p.m_21166_(slot));
        }
    }

    /** Per-tick upkeep: updates the bar and, once a second, shows it to players within 96 blocks. */
    static void track(LivingEntity titan, ServerBossEvent bar) {
        bar.m_142711_(titan.m_21223_() / titan.m_21233_());
        // The bar fraction updates every tick, but visibility only every 20 ticks.
        if (titan.f_19797_ % 20 != 0 || !(titan.m_9236_() instanceof ServerLevel level)) return;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(titan) < 96.0 * 96.0) bar.m_6543_(p);
            else bar.m_6539_(p);
        }
    }

    /** The 45-minute leash: past it, the titan expires once no player is within 64 blocks. */
    static boolean expired(LivingEntity titan) {
        long born = titan.getPersistentData().m_128454_("FcTitanBorn");
        // Without a birth stamp, zero or below, the titan never expires.
        if (born <= 0) return false;
        // 45 minutes of wall-clock time, so it runs on while the server is paused or the chunk
        // unloaded.
        if (System.currentTimeMillis() - born < 45L * 60_000L) return false;
        // Past the leash it lingers as long as any player is within 64 blocks.
        return titan.m_9236_().m_45930_(titan, 64) == null;
    }
}
