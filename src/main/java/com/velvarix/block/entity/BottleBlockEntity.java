/*
 * Keeps one item and a yaw angle for a placed bottle. set replaces both and then notifies; the
 * save method writes them under "Contents" and "Yaw", load reads them back, and the update tag is
 * built by that same save method so clients get the same fields.
 */
package com.velvarix.block.entity;

import com.velvarix.registry.FCBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A bottle holding a single item. The whole stack, tag included, is saved and synced with it. */
public class BottleBlockEntity extends BlockEntity {

    /**
     * Holds ItemStack.f_41583_ until set or load replaces it.
     */
    private ItemStack contents = ItemStack.f_41583_;
    private float yaw;

    public BottleBlockEntity(BlockPos pos, BlockState state) {
        super(FCBlockEntities.BOTTLE.get(), pos, state);
    }

    public ItemStack contents() {
        return contents;
    }

    public float yaw() {
        return yaw;
    }

    public void set(ItemStack stack, float yaw) {
        // The argument is passed through m_41777_ and the result is cut to a count of one, so a
        // stack of 16 still stores a single item.
        this.contents = stack.m_41777_();
        this.contents.m_41764_(1);
        this.yaw = yaw;
        m_6596_();
        // Skipped when no level is attached yet, or when m_5776_ returns true; only m_6596_ runs
        // then.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(m_58899_(), m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("Contents", contents.m_41739_(new CompoundTag()));
        tag.m_128350_("Yaw", yaw);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        contents = ItemStack.m_41712_(tag.m_128469_("Contents"));
        yaw = tag.m_128457_("Yaw");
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
}
