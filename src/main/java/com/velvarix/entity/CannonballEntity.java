package com.velvarix.entity;

import com.velvarix.entity.titan.SeaTitan;
import com.velvarix.registry.FCEntities;
import com.velvarix.registry.FCItems;
import com.velvarix.sea.PvpRules;
import com.velvarix.sea.SeaClash;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.entity.PartEntity;

/** A cannonball: a thrown projectile that shells ships, hurts living targets and splashes into the sea. */
public class CannonballEntity extends ThrowableItemProjectile {

    /**
     * Hull damage a ship takes per hit; it is public for other code to read, as the entity-hit
     * path itself hands the hit to SeaClash.shelled rather than using this value.
     */
    public static final int SHIP_DAMAGE = 9;
    /** Damage applied to a hit living entity. */
    public static final float LIVING_DAMAGE = 7f;
    /** Damage applied to a sea titan. */
    public static final float TITAN_DAMAGE = 28f;

    public CannonballEntity(EntityType<? extends CannonballEntity> type, Level level) {
        super(type, level);
    }

    public CannonballEntity(Level level, LivingEntity thrower) {
        super(FCEntities.CANNONBALL.get(), thrower, level);
    }

    @Override
    protected Item m_7881_() {
        return FCItems.CANNONBALL.get();
    }

    /** Lighter gravity than a thrown item so the shot carries an arc. */
    @Override
    protected float m_7139_() {
        return 0.008f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The super tick can discard the ball on a hit; stopping here keeps a removed ball from
        // splashing or being removed twice.
        if (m_213877_()) {
            return; // already discarded during this tick
        }
        if (m_9236_().m_5776_()) {
            // Client: smoke trail of the flying shot.
            m_9236_().m_7106_(ParticleTypes.f_123762_, m_20185_(), m_20186_(), m_20189_(), 0.0, 0.01, 0.0);
        } else if (m_20069_()) {
            // Splash and titan check run once, on the first tick the ball is in water, because the
            // ball is discarded right after.
            splash((ServerLevel) m_9236_());
            shellTitanBelow((ServerLevel) m_9236_());
            m_146870_();
        } else if (f_19797_ > 200) {
            m_146870_(); // expired mid-air
        }
    }

    /** Damages the first living sea titan found just below where the ball entered the water. */
    private void shellTitanBelow(ServerLevel level) {
        // Search box: the ball's box widened 2.5 blocks each way sideways and stretched 7 blocks
        // down, so a titan under the splash point is hit.
        AABB below = m_20191_().m_82377_(2.5, 0.0, 2.5).m_82363_(0.0, -7.0, 0.0);
        for (LivingEntity titan : level.m_6443_(LivingEntity.class, below,
                e -> e instanceof SeaTitan && e.m_6084_())) {
            titan.m_6469_(m_269291_().m_269390_(this, m_19749_()), TITAN_DAMAGE);
            level.m_8767_(ParticleTypes.f_123813_, titan.m_20185_(), m_20186_() - 1.0, titan.m_20189_(),
                    2, 0.5, 0.3, 0.5, 0.0);
            level.m_8767_(ParticleTypes.f_123774_, m_20185_(), m_20186_() - 2.0, m_20189_(), 30, 0.6, 1.0, 0.6, 0.2);
            // Only the first matching titan is damaged, even if several lie inside the box.
            return;
        }
    }

    /** A heavy splash when the ball meets the sea, so the impact reads. */
    private void splash(ServerLevel level) {
        // A ball at y 62.3 gives a surface of 63.0, so the splash column starts at the block top
        // and not at the ball's centre.
        double surface = Math.floor(m_20186_()) + 1.0; // top of the block the ball is in
        for (int i = 0; i < 4; i++) {
            level.m_8767_(ParticleTypes.f_123769_, m_20185_(), surface + i * 0.5, m_20189_(), 24, 0.35, 0.2, 0.35, 0.2);
        }
        level.m_8767_(ParticleTypes.f_123796_, m_20185_(), surface + 0.4, m_20189_(), 8, 0.4, 0.4, 0.4, 0.03);
        level.m_8767_(ParticleTypes.f_123774_, m_20185_(), surface - 0.5, m_20189_(), 16, 0.3, 0.3, 0.3, 0.1);
        level.m_6263_(null, m_20185_(), surface, m_20189_(), SoundEvents.f_11917_, SoundSource.PLAYERS, 1.4f, 0.6f);
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Never strike the shooter or the vehicle it rides; multipart hits resolve to their parent.
        Entity target = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        Entity shooter = m_19749_();
        if (shooter != null && (target == shooter || target == shooter.m_20202_())) {
            return false;
        }
        return super.m_5603_(entity);
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        super.m_5790_(hit);
        // Damage and ship logic run only on the server; the client just gets the base hit
        // handling.
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // Normalise: a multipart ship resolves to its parent.
        Entity target = hit.m_82443_();
        if (target instanceof PartEntity<?> part) target = part.getParent();
        Entity shooter = m_19749_();
        // Checked again here because the hit result can name a part whose parent is the shooter or
        // its vehicle.
        if (target == shooter || (shooter != null && target == shooter.m_20202_())) return;

        if (target instanceof ShipEntity ship) {
            // A player shooter must be allowed to shell this ship.
            if (shooter instanceof ServerPlayer player && !SeaClash.mayShell(player, ship)) {
                // A refused shot returns without the burst, so nothing shows for a shot that does
                // nothing.
                return;
            }
            // A hit no higher than 0.45 blocks above the ship's base counts as a waterline hit.
            boolean waterline = hit.m_82450_().f_82480_ <= ship.m_20186_() + 0.45;
            // Non-player shooters pass null, so the ship rules can tell player shots from others.
            SeaClash.shelled(ship, waterline, shooter instanceof ServerPlayer sp ? sp : null, hit.m_82450_());
        } else if (target instanceof Player victim) {
            // PvP rules decide whether the shooter may hurt this player.
            if (shooter instanceof Player player && !PvpRules.mayHurt(player, victim)) return;
            victim.m_6469_(m_269291_().m_269390_(this, shooter), LIVING_DAMAGE);
        } else if (target instanceof LivingEntity living) {
            // Sea titans take the heavier titan damage.
            boolean titan = living instanceof SeaTitan;
            living.m_6469_(m_269291_().m_269390_(this, shooter), titan ? TITAN_DAMAGE : LIVING_DAMAGE);
        }
        burst(level);
    }

    @Override
    protected void m_8060_(BlockHitResult hit) {
        super.m_8060_(hit);
        if (m_9236_() instanceof ServerLevel level) {
            burst(level);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().m_5776_()) {
            // Any hit, on an entity or a block, removes the ball on the server after the per-type
            // handling has run.
            m_146870_();
        }
    }

    /** A small burst where the ball hit — keeps the impact readable without a custom particle. */
    private void burst(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123813_, m_20185_(), m_20186_(), m_20189_(), 2, 0.3, 0.3, 0.3, 0.0);
        level.m_8767_(ParticleTypes.f_123755_, m_20185_(), m_20186_(), m_20189_(), 12, 0.4, 0.4, 0.4, 0.02);
        level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.9f, 1.3f);
    }
}
