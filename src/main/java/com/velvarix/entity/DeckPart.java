/*
 * A hitbox that belongs to a ship and passes clicks, the pick-result item and damage on to that
 * parent ship. Its box size sits in one field. That field changes only in the constructor or in
 * resize, and each change is followed by m_6210_ so the bounds follow the new size. It saves
 * nothing, and asking it for a spawn packet throws.
 */
package com.velvarix.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.entity.PartEntity;

/**
 * A resizable hitbox part of the {@link ShipEntity} deck. It forwards clicks, pick
 * results and damage to the ship it belongs to.
 */
public class DeckPart extends PartEntity<ShipEntity> {

    private EntityDimensions size;

    public DeckPart(ShipEntity ship, float width, float height) {
        super(ship);
        this.size = EntityDimensions.m_20395_(width, height);
        this.m_6210_();
    }

    public void resize(float width, float height) {
        // Sizes within 0.01 of the current width and height are ignored, so 3.004 against 3.0
        // skips the rebuild.
        if (Math.abs(size.f_20377_ - width) < 0.01F && Math.abs(size.f_20378_ - height) < 0.01F) return;
        size = EntityDimensions.m_20395_(width, height);
        m_6210_();
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {}
    @Override protected void m_7380_(CompoundTag tag) {}

    @Override public boolean m_5829_() { return true; }
    @Override public boolean m_6087_() { return true; }

    /** Delegate clicks to the ship. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return getParent().m_6096_(player, hand);
    }

    @Override
    public ItemStack m_142340_() {
        return getParent().m_142340_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage this part rejects through m_6673_ never reaches the ship. Otherwise the result is
        // whatever the ship's own m_6469_ returns.
        return !this.m_6673_(source) && getParent().m_6469_(source, amount);
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // Also true for the parent ship, so an identity check against the ship matches this part
        // too.
        return this == entity || getParent() == entity;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) { return size; }

    @Override public boolean m_142391_() { return false; }
}
