/*
 * Stores a yaw and a scale for one decoration. Each setter normalises its value, calls m_6596_,
 * and sends a block update when a level is attached and m_5776_ is false. Both values go into the
 * saved tag, which also serves as the client update tag, and load clamps the scale again.
 */
package com.velvarix.block.entity;

import com.velvarix.block.DecorBlock;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A decoration placed in the world, with its own rotation and scale that are saved and synced to clients.
 */
public class DecorBlockEntity extends BlockEntity {

    private float yaw;
    /** Rendered size, clamped by {@link DecorBlock#clampScale}. */
    private float scale = 1.0f;

    public float scale() { return scale; }

    public void setScale(float scale) {
        // Clamping here keeps every stored scale inside the range DecorBlock.clampScale allows,
        // whatever the caller passes.
        this.scale = DecorBlock.clampScale(scale);
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
    }

    public DecorBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.DECOR.get(), pos, state);
    }

    public float yaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        // Passed through Mth.m_14177_ before storing; load reads "Yaw" back without repeating
        // this.
        this.yaw = Mth.m_14177_(yaw);
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128350_("Yaw", yaw);
        tag.m_128350_("Scale", scale);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        yaw = tag.m_128457_("Yaw");
        // With no "Scale" entry the decoration loads at 1.0; a present value is clamped again, so
        // an edited tag cannot get past the range.
        scale = tag.m_128441_("Scale") ? DecorBlock.clampScale(tag.m_128457_("Scale")) : 1.0f;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Widened 1.5 blocks to each side and upwards so enlarged models are not culled early.
     */
    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        // For a block at the origin the box spans x and z from -1.5 to 2.5 and y from 0 to 2.5.
        return new net.minecraft.world.phys.AABB(m_58899_()).m_82377_(1.5, 0.0, 1.5).m_82363_(0.0, 1.5, 0.0);
    }
}
