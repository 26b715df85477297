/*
 * Defines the pet case and scroll case items, one per Kind. The tooltip override picks its
 * translation key from the kind. The hand-use override passes the server player and kind to
 * Curios.open and shrinks the stack by one only when that call returns true.
 */
package com.velvarix.item;

import com.velvarix.economy.Curios;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The pet case and the scroll case. Using one opens it through
 * {@link Curios}; the case is used up once it has been opened.
 */
public class CaseItem extends Item {

    public enum Kind {
        PETS, SCROLLS
    }

    private final Kind kind;

    public CaseItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        // PETS maps to the pet_case key and every other kind maps to scroll_case.
        lines.add(Component.m_237115_("item.velvarix." + (kind == Kind.PETS ? "pet_case" : "scroll_case") + ".tip")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("item.velvarix.case.use").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            if (Curios.open(serverPlayer, kind)) {
                stack.m_41774_(1);
            }
            // The server branch returns m_19096_ whether or not Curios.open succeeded. A failed
            // open therefore still ends the interaction, but it does not use up the case.
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }
}
