package com.velvarix.entity;

import com.velvarix.registry.FCEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A client-only, gravity-free entity that carries a cinematic prop. */
public class CinemaRigEntity extends Entity {

    /**
     * Identifier of the rig this entity carries; empty until set by the second constructor.
     */
    public String rigId = "";

    /** Special behaviour key; empty for none. */
    public String special = "";

    /** Client-side prop object, or null until one is attached. */
    public Object prop;

    public CinemaRigEntity(EntityType<? extends CinemaRigEntity> type, Level level) {
        super(type, level);
        // No collision and no gravity, so the rig stays exactly where it is placed.
        this.f_19794_ = true;
        this.f_19811_ = true;
        this.m_20242_(true);
    }

    public CinemaRigEntity(Level level, String rigId) {
        this(FCEntities.CINEMA_RIG.get(), level);
        this.rigId = rigId;
    }

    @Override protected void m_8097_() {}

    @Override
    public void m_8119_() {
        // Only keep the previous-position fields in step; no physics or movement.
        this.f_19854_ = this.m_20185_();
        // Keeping the previous positions equal to the current ones stops the renderer from lerping
        // between ticks.
        this.f_19855_ = this.m_20186_();
        this.f_19856_ = this.m_20189_();
    }

    @Override
    public boolean m_6783_(double distance) {
        return true; // render at any distance
    }

    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // The rig exists only on the client, so no spawn packet may ever be built for it.
        throw new UnsupportedOperationException("client-only entity");
    }
}
