// Stand-in for the host: an item frame holding an item at a rotation.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemFrame extends HangingEntity {
    private ItemStack item = ItemStack.f_41583_;
    private int rotation;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    public ItemFrame(Level level, BlockPos pos, Direction facing) {
        super(EntityType.f_20462_, level, pos);
        m_6022_(facing);
    }

    /**
     * The update flag is ignored here; the game uses it to update neighbouring blocks such as
     * comparators.
     */
    public void m_31789_(ItemStack stack, boolean update) {
        this.item = stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
        if (!this.item.m_41619_()) this.item.m_41764_(1);
    }

    public void m_31770_(int rotation) { this.rotation = rotation % 8; }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        tag.m_128344_("ItemRotation", (byte) rotation);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Item")) this.item = ItemStack.m_41712_(tag.m_128469_("Item"));
        this.rotation = tag.m_128451_("ItemRotation");
    }
}
