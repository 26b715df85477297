/*
 * Item that, when used by a ServerPlayer, calls Perks.grantDoubles with CATCHES, plays a sound and
 * shows an aqua message; its tooltip describes it and its m_5812_ override always returns true.
 * CATCHES feeds the grant, the message and the tooltip, so changing it updates all three together.
 */
package com.velvarix.battlepass;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class DoubleCatchBookItem extends Item {

    /**
     * Count passed to Perks.grantDoubles; with 25 here, the grant call, the use message and the
     * tooltip all receive 25.
     */
    public static final int CATCHES = 25;

    public DoubleCatchBookItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only a ServerPlayer with m_5776_ false reaches the grant; every other caller gets
        // m_19090_ and an unchanged stack.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            Perks.grantDoubles(sp, CATCHES);
            // m_41774_(1) runs only when f_35937_ is false, and before the sound and message.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_,
                    SoundSource.PLAYERS, 0.8F, 1.1F);
            sp.m_5661_(Component.m_237110_("pass.velvarix.double_on", CATCHES)
                    .m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip reads the same CATCHES constant as the grant, so the displayed number cannot
        // drift from the amount granted.
        tooltip.add(Component.m_237110_("pass.velvarix.double_tip", CATCHES).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("pass.velvarix.from_pass").m_130940_(ChatFormatting.DARK_GRAY));
    }

    /** Always shows the enchantment glint. */
    @Override
    public boolean m_5812_(ItemStack stack) { return true; }
}
