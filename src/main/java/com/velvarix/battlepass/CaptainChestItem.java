/*
 * Item that, when used by a ServerPlayer, calls Perks.grantCoupon, gives SALVAGE salvage items,
 * plays a sound and sends a gold message, and whose tooltip describes it. The message and the
 * tooltip both pass the literal 25 into their translation keys, so a change to that figure must be
 * made in both places.
 */
package com.velvarix.battlepass;

import com.velvarix.registry.FCItems;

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
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

public class CaptainChestItem extends Item {

    /**
     * Number of FCItems.SALVAGE items given per use; the opened message also receives it as its
     * second argument, so the text follows the amount.
     */
    private static final int SALVAGE = 6;

    public CaptainChestItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The reward branch runs only for a ServerPlayer when m_5776_ is false; any other caller
        // falls through to m_19090_ with the stack untouched.
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            Perks.grantCoupon(sp);
            // Forge's giveItemToPlayer puts the 6 items into the inventory and drops any that do
            // not fit.
            ItemHandlerHelper.giveItemToPlayer(sp, new ItemStack(FCItems.SALVAGE.get(), SALVAGE));
            // m_41774_(1) is applied only when f_35937_ is false.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11749_, SoundSource.PLAYERS, 0.8F, 0.9F);
            sp.m_213846_(Component.m_237110_("pass.velvarix.captain_opened", 25, SALVAGE).m_130940_(ChatFormatting.GOLD));
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("pass.velvarix.captain_tip", 25).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("pass.velvarix.from_pass").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
