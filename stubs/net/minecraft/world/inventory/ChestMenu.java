// Stand-in for the host: a chest-like menu of 1 to 6 rows over a container, above the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    /**
     * Only 2-, 3- and 6-row factories without a container exist here; the game has one for each
     * row count from 1 to 6.
     */
    public static ChestMenu m_39243_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39958_, id, inv, 2); }
    public static ChestMenu m_39255_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39959_, id, inv, 3); }
    public static ChestMenu m_39263_(int id, Inventory inv) { return new ChestMenu(MenuType.f_39962_, id, inv, 6); }

    /** threeRows */
    public static ChestMenu m_39237_(int id, Inventory inv, Container container) { return new ChestMenu(MenuType.f_39959_, id, inv, container, 3); }

    /** sixRows */
    public static ChestMenu m_39246_(int id, Inventory inv, Container container) { return new ChestMenu(MenuType.f_39962_, id, inv, container, 6); }

    private ChestMenu(MenuType<?> type, int id, Inventory inv, int rows) {
        this(type, id, inv, new SimpleContainer(9 * rows), rows);
    }

    public ChestMenu(MenuType<?> type, int id, Inventory inv, Container container, int rows) {
        super(type, id);
        m_38869_(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.m_5856_(inv.f_35978_);
        int offset = (rows - 4) * 18;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) m_38897_(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + offset));
        }
        for (int c = 0; c < 9; c++) m_38897_(new Slot(inv, c, 8 + c * 18, 161 + offset));
    }

    @Override
    public boolean m_6875_(Player player) { return container.m_6542_(player); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = f_38839_.get(index);
        if (slot.m_6657_()) {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();
            int own = containerRows * 9;
            if (index < own) {
                if (!m_38903_(stack, own, f_38839_.size(), true)) return ItemStack.f_41583_;
            } else if (!m_38903_(stack, 0, own, false)) {
                return ItemStack.f_41583_;
            }
            if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_);
            else slot.m_6654_();
        }
        return result;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        container.m_5785_(player);
    }

    public int m_39265_() { return containerRows; }
}
