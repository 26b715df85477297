package com.velvarix.item;

import com.velvarix.saga.Expedition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpyglassItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The tide spyglass: a spyglass that, on the server, runs an
 * {@link Expedition} reveal for its user, then goes on cooldown.
 */
public class TideSpyglassItem extends SpyglassItem {

    public TideSpyglassItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
                                                       InteractionHand hand) {
        // The reveal runs on the server only, and only when the item is off cooldown. The vanilla
        // spyglass use below runs on both sides every time, so zooming still works during the
        // cooldown.
        if (player instanceof ServerPlayer sp && !player.m_36335_().m_41519_(this)) {
            // Under the *item*, not the hand: a morning of swapping what you hold
            // must not be the way to get the cooldown off.
            Expedition.reveal(sp);
            // 20 ticks times 60 gives 1200 ticks, one minute at the normal tick rate.
            player.m_36335_().m_41524_(this, 20 * 60);
            player.m_5661_(Component.m_237115_("item.velvarix.tide_spyglass.reveal")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.velvarix.tide_spyglass.use").m_130940_(ChatFormatting.GRAY));
    }
}
