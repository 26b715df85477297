/*
 * Keeps up to three mounted fish trophies and an optional owner for a stand block, and keeps the
 * client's copy in step. mount fills the lowest empty slot with a one-item copy, takeBack empties
 * the highest filled slot into a player's inventory, and dropAll spills every filled slot into the
 * world. Changes go through sync, which marks the block changed and, on the server, sends a block
 * update; saving, the update tag and the update packet share one layout of mounted slots plus
 * owner.
 */
package com.velvarix.block.entity;

import com.velvarix.registry.FCBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.items.ItemStackHandler;

/** Holds up to three mounted trophies. */
public class TrophyStandBlockEntity extends BlockEntity {

    public static final int SLOTS = 3;

    /**
     * Every slot change marks the block entity changed so the world saves it.
     */
    private final ItemStackHandler mounted = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) { m_6596_(); }
    };

    /** The player who owns the stand. */
    @Nullable private UUID owner;

    public TrophyStandBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.TROPHY_STAND.get(), pos, state);
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        sync();
    }

    @Nullable
    public UUID owner() { return owner; }

    // ---- what it mounts ----

    public ItemStack trophy(int slot) {
        // Slots outside 0..2, such as -1 or 3, give the empty stack instead of reaching the
        // handler.
        if (slot < 0 || slot >= SLOTS) {
            return ItemStack.f_41583_;
        }
        return mounted.getStackInSlot(slot);
    }

    /** Mounts a single copy of the fish in the first free slot. */
    public boolean mount(ItemStack fishStack) {
        for (int slot = 0; slot < SLOTS; slot++) {
            if (mounted.getStackInSlot(slot).m_41619_()) {
                // Copying and setting the count to 1 leaves the caller's stack untouched, so a
                // stack of five mounts one fish and this method never shrinks it.
                ItemStack up = fishStack.m_41777_();
                up.m_41764_(1);
                mounted.setStackInSlot(slot, up);
                sync();
                return true;
            }
        }
        return false;
    }

    /** Takes the newest trophy down and hands it back. */
    public boolean takeBack(ServerPlayer player) {
        // Scanning from the last slot down returns the highest filled slot first; with slots 0 and
        // 2 full, slot 2 is emptied.
        for (int slot = SLOTS - 1; slot >= 0; slot--) {
            ItemStack trophy = mounted.getStackInSlot(slot);
            if (!trophy.m_41619_()) {
                // The player gets a copy before the slot is set to empty.
                ItemHandlerHelper.giveItemToPlayer(player, trophy.m_41777_());
                mounted.setStackInSlot(slot, ItemStack.f_41583_);
                sync();
                return true;
            }
        }
        return false;
    }

    /** Breaking the stand drops what it carried. */
    public void dropAll(Level level, BlockPos pos) {
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack trophy = mounted.getStackInSlot(slot);
            if (!trophy.m_41619_()) {
                Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(),
                        pos.m_123343_(), trophy);
            }
        }
    }

    private void sync() {
        m_6596_();
        // The block update is sent only on the server and only once the entity sits in a level.
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), Block.UPDATE_ALL);
        }
    }

    // ---- persistence + client sync ----

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Mounted", mounted.serializeNBT());
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        mounted.deserializeNBT(tag.m_128469_("Mounted"));
        // A missing Owner tag clears any earlier owner rather than keeping it.
        owner = tag.m_128441_("Owner") ? tag.m_128342_("Owner") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = super.m_5995_();
        // The update tag carries the full saved data, so clients see the trophies and the owner.
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
