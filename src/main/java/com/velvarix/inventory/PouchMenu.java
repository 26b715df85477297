/*
 * Gives a player wearing a large backpack an extra 18-slot compartment whose items are saved in
 * the backpack's "Pouch" tag. open checks the worn size, then builds a two-row chest menu around a
 * Pouch container that copies the saved stacks in when it is constructed. The menu swaps each
 * pouch slot for one that rejects backpacks, and stays valid only for the opening player while a
 * large backpack is worn. Every server-side change writes all 18 stacks back onto the backpack
 * stack captured at opening.
 */
package com.velvarix.inventory;

import com.velvarix.item.BackpackItem;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The large-backpack pouch UI: an 18-slot extra compartment stored on the worn backpack under the
 * {@code "Pouch"} NBT key, shown as a plain {@link SimpleContainer}-backed chest menu.
 */
public class PouchMenu extends ChestMenu {
    private final Player player;
    /** Two rows of nine -- 18 slots; backpacks can't be put into them. */
    public PouchMenu(int containerId, Inventory playerInventory, Player player) {
        super(MenuType.f_39958_, containerId, playerInventory, new Pouch(player), 2);
        this.player = player;
        // The first 18 menu slots belong to the pouch; the player inventory slots after them keep
        // their ordinary behaviour.
        for (int i = 0; i < 18; ++i) {
            Slot from = (Slot) f_38839_.get(i);
            Slot guarded = new Slot(from.f_40218_, from.m_150661_(), from.f_40220_, from.f_40221_) {
                @Override
                public boolean m_5857_(ItemStack stack) {
                    return !(stack.m_41720_() instanceof BackpackItem);
                }
            };
            // Copies the menu-wide slot index, so clicks and syncing still address the same
            // position in the slot list.
            guarded.f_40219_ = from.f_40219_;
            f_38839_.set(i, guarded);
        }
    }

    @Override
    public boolean m_6875_(Player who) {
        return who == player && Backpacks.size(player) == BackpackItem.Size.LARGE;
    }

    /** Opens the pouch UI, or tells the player they aren't wearing a large backpack. */
    public static void open(ServerPlayer player) {
        BackpackItem.Size worn = Backpacks.size(player);
        if (worn != BackpackItem.Size.LARGE) {
            player.m_5661_(Component.m_237115_("message.velvarix.backpack.no_pouch").m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        player.m_5893_(new SimpleMenuProvider((id, inv, p) -> new PouchMenu(id, inv, p),
                Component.m_237115_("container.velvarix.pouch")));
    }

    /** A pouch container backed by the {@code "Pouch"} compound on the worn backpack. */
    private static final class Pouch extends SimpleContainer {
        private final Player player;
        /**
         * The exact stack worn at construction; saves go only to this object.
         */
        private final ItemStack pack;

        Pouch(Player player) {
            super(18);
            this.player = player;
            this.pack = Backpacks.worn(player);
            CompoundTag tag = pack.m_41783_();
            // With no saved tag, every slot stays empty.
            if (tag == null || !tag.m_128441_("Pouch")) {
                return;
            }
            NonNullList<ItemStack> items = NonNullList.m_122780_(18, ItemStack.f_41583_);
            ContainerHelper.m_18980_(tag.m_128469_("Pouch"), items);
            for (int i = 0; i < 18; i++) {
                m_6836_(i, items.get(i));
            }
        }

        @Override
        public boolean m_7013_(int slot, ItemStack stack) {
            return !(stack.m_41720_() instanceof BackpackItem);
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            // Only the server writes the tag; client copies just mark themselves changed.
            if (player.m_9236_().m_5776_()) {
                return;
            }
            ItemStack pack = Backpacks.worn(player);
            // Identity check: if the player has swapped backpacks since opening, the newly worn
            // one is not overwritten with this pouch's items.
            if (pack != this.pack || !(pack.m_41720_() instanceof BackpackItem)) {
                return;
            }
            NonNullList<ItemStack> items = NonNullList.m_122780_(18, ItemStack.f_41583_);
            for (int i = 0; i < 18; i++) {
                items.set(i, m_8020_(i));
            }
            // The true flag writes the item list even when every slot is empty, so emptying the
            // pouch replaces the old saved contents.
            pack.m_41784_().m_128365_("Pouch", ContainerHelper.m_18976_(new CompoundTag(), items, true));
            Backpacks.container(player).m_6596_(); // flush the backpack inventory too
        }
    }
}
