package com.velvarix.menu;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Base of the mod's menus: the menu's own slots come first ({@link #ownSlots} of them), then the
 * player's inventory, added with {@link #addPlayerInventory}. Shift-clicks move stacks between the
 * two parts; a menu without slots of its own moves them between the main inventory and the hotbar.
 */
public abstract class FCMenu extends AbstractContainerMenu {
    /** Rows of the main inventory, and slots per row. */
    private static final int ROWS = 3, COLUMNS = 9;
    /** The main inventory and the hotbar. */
    private static final int PLAYER_SLOTS = ROWS * COLUMNS + COLUMNS;

    protected final Inventory playerInventory;
    /** How many of the first slots belong to the menu itself; the player's follow them. */
    protected int ownSlots;

    protected FCMenu(MenuType<?> type, int id, Inventory inventory) {
        super(type, id);
        this.playerInventory = inventory;
    }

    /** The player's main inventory at (x, y), three rows of nine, and the hotbar 58 pixels below it. */
    protected void addPlayerInventory(Inventory inventory, int x, int y) {
        // Main-inventory slots are container indices 9 to 35, row by row after the hotbar's 0 to
        // 8; row 2, column 8 is 8 + 18 + 9 = 35.
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLUMNS; col++) {
                m_38897_(new Slot(inventory, col + row * COLUMNS + COLUMNS, x + col * 18, y + row * 18));
            }
        }
        // The hotbar sits 58 pixels down: three 18-pixel rows take 54, which leaves a 4-pixel gap.
        for (int col = 0; col < COLUMNS; col++) {
            m_38897_(new Slot(inventory, col, x + col * 18, y + 58));
        }
    }

    /** Open for as long as the player using it is alive. */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_6084_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack before = stack.m_41777_();
        int playerStart = ownSlots;
        // Clamped so a menu with fewer player slots never moves past the list's end. With 5 own
        // slots, the player's run from 5 to 40 and the hotbar from 32 to 40.
        int playerEnd = Math.min(f_38839_.size(), ownSlots + PLAYER_SLOTS);
        int hotbarStart = playerEnd - COLUMNS;
        if (index < ownSlots) {
            // The menu's own slot: into the player's inventory, hotbar first.
            if (!m_38903_(stack, playerStart, playerEnd, true)) {
                return ItemStack.f_41583_;
            }
        } else if (ownSlots > 0) {
            // The player's: into the menu's own slots, each checking what it takes.
            if (!m_38903_(stack, 0, ownSlots, false)) {
                return ItemStack.f_41583_;
            }
        } else if (index < hotbarStart) {
            // Without slots of its own, the menu moves stacks between the main inventory and the
            // hotbar, in both directions.
            if (!m_38903_(stack, hotbarStart, playerEnd, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack, playerStart, hotbarStart, false)) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // The count is unchanged, so nothing moved; an empty result ends the shift-click.
        if (stack.m_41613_() == before.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        // The stack as it was before the move reports what left the slot.
        return before;
    }
}
