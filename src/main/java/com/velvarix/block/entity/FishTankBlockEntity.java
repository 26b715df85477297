/*
 * Stores up to SLOTS single items, an optional owner UUID and a capped scale. add fills the lowest
 * empty index and takeLast empties the highest filled one; both, like the owner and scale setters,
 * finish with sync. The handler's onContentsChanged hook also calls m_6596_ on each slot change.
 * Save writes "Fish", "Owner" when set, and "Scale", and the update tag reuses that save.
 */
package com.velvarix.block.entity;

import com.velvarix.block.DecorBlock;
import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

/** A tank with six slots, each holding one fish. Slots fill front to back and empty back to front. */
public class FishTankBlockEntity extends BlockEntity {

    /**
     * Sizes the handler and bounds every slot loop and the range check in fish.
     */
    public static final int SLOTS = 6;

    private final ItemStackHandler fish = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // This hook is all that flags the changes dropAll makes, since dropAll never calls
            // sync.
            m_6596_();
        }
    };

    /**
     * Null until setOwner is called; a null owner writes no "Owner" entry.
     */
    private java.util.UUID owner;
    /** Rendered size; tanks are capped at 1.5. */
    private float scale = 1.0f;

    public FishTankBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.FISH_TANK.get(), pos, state);
    }

    public java.util.UUID owner() { return owner; }

    public void setOwner(java.util.UUID owner) { this.owner = owner; sync(); }

    public float scale() { return scale; }

    public void setScale(float scale) {
        // A tank never grows past 1.5, whatever the general decor clamp allows.
        this.scale = Math.min(1.5f, DecorBlock.clampScale(scale));
        sync();
    }

    public ItemStack fish(int slot) {
        // An index such as -1 or 6 returns ItemStack.f_41583_ instead of reaching the handler.
        return slot < 0 || slot >= SLOTS ? ItemStack.f_41583_ : fish.getStackInSlot(slot);
    }

    public int count() {
        int count = 0;
        // Counts occupied slots, not items; stacks put in by add hold one item each.
        for (int i = 0; i < SLOTS; i++) if (!fish.getStackInSlot(i).m_41619_()) count++;
        return count;
    }

    /** Puts one item of the stack into the first free slot; false when the tank is full. */
    public boolean add(ItemStack stack) {
        // The method returns after the first empty slot, so with slots 0 to 2 filled the item goes
        // to slot 3 and one call adds at most one.
        for (int i = 0; i < SLOTS; i++) {
            if (!fish.getStackInSlot(i).m_41619_()) continue;
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);
            fish.setStackInSlot(i, one);
            sync();
            return true;
        }
        return false;
    }

    /** Removes the last filled slot, gives a copy to the player and returns the removed fish. */
    public ItemStack takeLast(net.minecraft.server.level.ServerPlayer player) {
        // Scans from slot 5 down, so with slots 0 to 3 filled, slot 3 is emptied.
        for (int i = SLOTS - 1; i >= 0; i--) {
            ItemStack stack = fish.getStackInSlot(i);
            if (stack.m_41619_()) continue;
            ItemStack out = stack.m_41777_();
            fish.setStackInSlot(i, ItemStack.f_41583_);
            // The player gets a further m_41777_ result, so the stack returned to the caller is a
            // different object.
            net.minecraftforge.items.ItemHandlerHelper.giveItemToPlayer(player, out.m_41777_());
            sync();
            return out;
        }
        // Reached only when every slot is empty; the player then receives nothing.
        return ItemStack.f_41583_;
    }

    public void dropAll(net.minecraft.world.level.Level level, BlockPos pos) {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack stack = fish.getStackInSlot(i);
            // Each item drops at the block's integer coordinates, and every slot is cleared, empty
            // or not.
            if (!stack.m_41619_()) net.minecraft.world.Containers.m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), stack);
            fish.setStackInSlot(i, ItemStack.f_41583_);
        }
    }

    private void sync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Fish", fish.serializeNBT());
        if (owner != null) tag.m_128362_("Owner", owner);
        tag.m_128350_("Scale", scale);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        fish.deserializeNBT(tag.m_128469_("Fish"));
        // A tag without an "Owner" UUID leaves the tank unowned.
        owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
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

    /** Reaches half a block to each side and a little above the block. */
    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox() {
        // For a block at the origin the box spans x and z from -0.5 to 1.5 and y from 0 to 1.6.
        return new net.minecraft.world.phys.AABB(m_58899_()).m_82377_(0.5, 0.0, 0.5).m_82363_(0.0, 0.6, 0.0);
    }
}
