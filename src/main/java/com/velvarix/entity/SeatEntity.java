package com.velvarix.entity;

import com.velvarix.block.FishingSeatBlock;
import com.velvarix.registry.FCEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Invisible mount entity that holds a player on a {@link FishingSeatBlock}.
 * On the server it despawns once it has no passenger or the block at its
 * position is no longer a seat.
 */
public class SeatEntity extends Entity {

    private static final double SIT_HEIGHT = 0.32;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(level, pos, SIT_HEIGHT);
    }

    /**
     * @param sitHeight height above the block's base at which the seat is placed
     */
    public SeatEntity(Level level, BlockPos pos, double sitHeight) {
        this(FCEntities.SEAT.get(), level);
        this.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + sitHeight, pos.m_123343_() + 0.5);
    }

    @Override
    protected void m_8097_() { }

    @Override
    public void m_8119_() {
        // Despawn checks run only on the server, which owns the entity's lifetime.
        if (m_9236_().m_5776_()) return;
        // Leaves as soon as the rider dismounts or the seat block is broken or replaced.
        if (m_20197_().isEmpty()
                || !(m_9236_().m_8055_(m_20183_()).m_60734_() instanceof FishingSeatBlock)) {
            m_146870_();
        }
    }

    @Override
    public double m_6048_() { return 0.0D; }

    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Dismount point is 0.35 above the seat, one block toward the side clockwise from its
        // facing.
        return m_20182_().m_82520_(0.0D, 0.35, 0.0D)
                .m_82549_(Vec3.m_82528_(m_6350_().m_122427_().m_122436_()));
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_142391_() { return false; }
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
