// Stand-in for the host: a player's inventory: 36 main slots, 4 armour, 1 offhand, the selected hotbar slot.
package net.minecraft.world.entity.player;

import com.google.common.collect.ImmutableList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = ImmutableList.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    /** getSelected */
    public ItemStack m_36056_() {
        return m_36045_(f_35977_) ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** isHotbarSlot */
    public static boolean m_36045_(int slot) { return slot >= 0 && slot < 9; }

    private boolean hasRemainingSpaceForItem(ItemStack there, ItemStack stack) {
        return !there.m_41619_() && ItemStack.m_150942_(there, stack) && there.m_41753_()
                && there.m_41613_() < there.m_41741_() && there.m_41613_() < m_6893_();
    }

    /** getFreeSlot */
    public int m_36062_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    /** getSlotWithRemainingSpace */
    public int m_36050_(ItemStack stack) {
        if (hasRemainingSpaceForItem(m_8020_(f_35977_), stack)) return f_35977_;
        if (hasRemainingSpaceForItem(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (hasRemainingSpaceForItem(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private int addResource(ItemStack stack) {
        int slot = m_36050_(stack);
        if (slot == -1) slot = m_36062_();
        return slot == -1 ? stack.m_41613_() : addResource(slot, stack);
    }

    private int addResource(int slot, ItemStack stack) {
        int count = stack.m_41613_();
        ItemStack there = m_8020_(slot);
        if (there.m_41619_()) {
            there = stack.m_255036_(0);
            m_6836_(slot, there);
        }
        int room = Math.min(there.m_41741_(), m_6893_()) - there.m_41613_();
        int move = Math.min(count, room);
        if (move == 0) return count;
        // The host also sets the grown stack's pop time to 5; this stub only grows the count.
        there.m_41769_(move);
        return count - move;
    }

    /** add: puts the stack where it fits; what fits is taken off the given stack */
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }

    /** add(slot, stack) */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            if (slot == -1) slot = m_36062_();
            if (slot >= 0) {
                // The host also sets the placed stack's pop time to 5.
                f_35974_.set(slot, stack.m_41777_());
                stack.m_41764_(0);
                return true;
            }
            if (f_35978_.m_150110_().f_35937_) {
                stack.m_41764_(0);
                return true;
            }
            return false;
        }
        int before;
        do {
            before = stack.m_41613_();
            if (slot == -1) stack.m_41764_(addResource(stack));
            else stack.m_41764_(addResource(slot, stack));
        } while (!stack.m_41619_() && stack.m_41613_() < before);
        if (stack.m_41613_() == before && f_35978_.m_150110_().f_35937_) {
            stack.m_41764_(0);
            return true;
        }
        return stack.m_41613_() < before;
    }

    /** placeItemBackInInventory: whatever does not fit is dropped */
    public void m_150079_(ItemStack stack) { m_150076_(stack, true); }

    public void m_150076_(ItemStack stack, boolean sendPacket) {
        while (!stack.m_41619_()) {
            int slot = m_36050_(stack);
            if (slot == -1) slot = m_36062_();
            if (slot == -1) {
                f_35978_.m_36176_(stack, false);
                break;
            }
            int room = stack.m_41741_() - m_8020_(slot).m_41613_();
            // The sendPacket flag is ignored: the host sends a slot update to a server player when
            // it is true, while this stub only bumps the change counter.
            if (m_36040_(slot, stack.m_41620_(room))) m_6596_();
        }
    }

    private NonNullList<ItemStack> compartment(int[] slot) {
        int index = slot[0];
        for (NonNullList<ItemStack> list : compartments) {
            if (index < list.size()) {
                slot[0] = index;
                return list;
            }
            index -= list.size();
        }
        return null;
    }

    @Override
    public ItemStack m_7407_(int index, int amount) {
        int[] at = {index};
        NonNullList<ItemStack> list = compartment(at);
        if (list == null || list.get(at[0]).m_41619_()) return ItemStack.f_41583_;
        // The host returns an empty stack when amount is zero or less; this stub passes any amount
        // to the split.
        ItemStack taken = list.get(at[0]).m_41620_(amount);
        if (list.get(at[0]).m_41619_()) list.set(at[0], ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int index) {
        int[] at = {index};
        NonNullList<ItemStack> list = compartment(at);
        if (list == null || list.get(at[0]).m_41619_()) return ItemStack.f_41583_;
        ItemStack s = list.get(at[0]);
        list.set(at[0], ItemStack.f_41583_);
        return s;
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        int[] at = {index};
        NonNullList<ItemStack> list = compartment(at);
        if (list != null) list.set(at[0], stack);
    }

    @Override
    public ItemStack m_8020_(int index) {
        int[] at = {index};
        NonNullList<ItemStack> list = compartment(at);
        return list == null ? ItemStack.f_41583_ : list.get(at[0]);
    }

    /** save */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < f_35974_.size(); i++) put(list, i, f_35974_.get(i));
        for (int i = 0; i < f_35975_.size(); i++) put(list, i + 100, f_35975_.get(i));
        for (int i = 0; i < f_35976_.size(); i++) put(list, i + 150, f_35976_.get(i));
        return list;
    }

    private static void put(ListTag list, int slot, ItemStack stack) {
        if (stack.m_41619_()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128344_("Slot", (byte) slot);
        stack.m_41739_(tag);
        list.add(tag);
    }

    /** load */
    public void m_36035_(ListTag list) {
        f_35974_.clear();
        f_35975_.clear();
        f_35976_.clear();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            int slot = tag.m_128445_("Slot") & 255;
            ItemStack stack = ItemStack.m_41712_(tag);
            if (stack.m_41619_()) continue;
            if (slot < f_35974_.size()) f_35974_.set(slot, stack);
            else if (slot >= 100 && slot < f_35975_.size() + 100) f_35975_.set(slot - 100, stack);
            else if (slot >= 150 && slot < f_35976_.size() + 150) f_35976_.set(slot - 150, stack);
        }
    }

    @Override
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    /** dropAll */
    public void m_36071_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = list.get(i);
                if (!s.m_41619_()) {
                    f_35978_.m_7197_(s, true, false);
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    @Override
    public void m_6596_() { timesChanged++; }

    @Override
    public boolean m_6542_(Player player) {
        return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0;
    }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}
