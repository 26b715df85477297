package com.velvarix.inventory;

import com.velvarix.item.BackpackItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The single worn-backpack slot added to the player's inventory menu. The backpack worn here
 * decides how many rows of the main inventory are open (see {@link Backpacks#unlockedEnd}).
 */
public class BackpackSlot extends Slot {
    private final Player owner;

    /**
     * Container index 0 is fixed: the worn-backpack container holds exactly one slot.
     */
    public BackpackSlot(Container box, Player owner, int x, int y) {
        super(box, 0, x, y);
        this.owner = owner;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        // Only backpacks, and only when a switch to that size is allowed.
        return stack.m_41720_() instanceof BackpackItem item && Backpacks.canSwitch(owner, item.size());
    }

    /** Taking the worn backpack out is refused when {@link Backpacks#canSwitch} says no for the
     *  backpack on the cursor (or none); the server tells the player why. */
    @Override
    public boolean m_8010_(Player player) {
        // An empty slot has nothing to take, so the check against the cursor stack is skipped.
        if (m_7993_().m_41619_()) return true;
        net.minecraft.world.inventory.AbstractContainerMenu menu = player.f_36096_;
        ItemStack held = menu == null ? ItemStack.f_41583_ : menu.m_142621_();
        // A non-backpack on the cursor counts as switching to no backpack (null size).
        BackpackItem.Size next = held.m_41720_() instanceof BackpackItem b ? b.size() : null;
        boolean ok = Backpacks.canSwitch(player, next);
        // Only the server sends the refusal message, so the player does not see it twice.
        if (!ok && !player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237115_("message.velvarix.backpack.busy").m_130940_(ChatFormatting.RED), true);
        }
        return ok;
    }

    /** After a change, moves stacks out of rows that are now locked and reports how many there were. */
    @Override
    public void m_6654_() {
        super.m_6654_();
        if (owner instanceof ServerPlayer sp) {
            // The count is taken for the backpack now in the slot, before spill moves anything, so
            // it reports what this change pushed out.
            ItemStack next = m_7993_();
            int n = Backpacks.wouldSpill(sp,
                    next.m_41720_() instanceof BackpackItem b ? b.size() : null);
            // Runs even when the count is zero; spill itself skips creative and spectator players.
            Backpacks.spill(sp);
            if (n > 0) sp.m_5661_(Component.m_237110_("message.velvarix.backpack.spilled", n)
                    .m_130940_(ChatFormatting.GOLD), true);
        }
    }

    /** Holds a single backpack. */
    @Override
    public int m_6641_() { return 1; }

    public Player owner() { return owner; }
}
