/*
 * Defines a wearable backpack item whose Size fixes its row count and pouch capacity. The hand-use
 * override passes the held stack to Backpacks.equip and returns whichever stack that call hands
 * back. The tooltip override reads the size, and for sizes with a pouch it also reads
 * Backpacks.pouchCount from the stack.
 */
package com.velvarix.item;

import com.velvarix.inventory.Backpacks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Wearable backpack. Using it equips it through {@link Backpacks}; the large
 * variant also has a pouch.
 */
public class BackpackItem extends Item {

    /**
     * Each constant carries an id, a row count and a pouch capacity. Only LARGE has a non-zero
     * pouch (18), so only a large backpack adds the pouch tooltip line.
     */
    public enum Size {
        SMALL("small", 1, 0),
        MEDIUM("medium", 2, 0),
        LARGE("large", 2, 18);

        private final String id;
        public final int rows;
        public final int pouch;

        Size(String id, int rows, int pouch) {
            this.id = id;
            this.rows = rows;
            this.pouch = pouch;
        }

        public String id() {
            return id;
        }

        /**
         * Looks up a constant by position and returns null instead of throwing when the value is
         * out of range. For example, 2 gives LARGE, while 3 or -1 give null.
         */
        public static Size byOrdinal(int ordinal) {
            Size[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }
    }

    private final Size size;

    public BackpackItem(Size size, Properties properties) {
        super(properties);
        this.size = size;
    }

    public Size size() {
        return size;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(held);
        }
        // Backpacks.equip returns either a displaced stack or null. With null, the held stack goes
        // back through m_19100_; otherwise the old stack is returned through m_19096_ in place of
        // the held one.
        ItemStack old = Backpacks.equip(player, held);
        return old == null
                ? InteractionResultHolder.m_19100_(held)
                : InteractionResultHolder.m_19096_(old);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // Shows one more row than the size stores, so SMALL reads 2 and MEDIUM and LARGE read 3.
        lines.add(Component.m_237110_("item.velvarix.backpack.rows", 1 + size.rows)
                .m_130940_(ChatFormatting.GRAY));
        if (size.pouch > 0) {
            int used = Backpacks.pouchCount(stack);
            lines.add(Component.m_237110_("item.velvarix.backpack.pouch", size.pouch, used)
                    .m_130940_(ChatFormatting.GRAY));
        }
        lines.add(Component.m_237115_("item.velvarix.backpack.how")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
