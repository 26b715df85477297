/*
 * A harpoon that is drawn by holding use and strikes on release. Use only starts in the main hand,
 * under water, with a dive suit tier above zero. On release, the server does nothing and the
 * client passes the ticks held to DiveHunt.
 */
package com.velvarix.item;

import com.velvarix.client.DiveHunt;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * Harpoon: hold right-click to draw, release to strike. Works only in the main hand, under water,
 * while wearing a dive suit.
 */
public class HarpoonItem extends Item {
    /** Reach of the strike. */
    public static final double REACH = 4.0D;

    public HarpoonItem(Properties properties) {
        super(properties);
    }

    // -- Spear draw -------------------------------------------------------------

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // A long use time keeps the draw going while held. For example, a timeLeft of 71980 on
        // release means 72000 - 71980 = 20 ticks of draw.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Pass rather than fail, so the click is not consumed when any condition is unmet.
        if (hand != InteractionHand.MAIN_HAND || !player.m_5842_() || DiveSuit.tier(player) <= 0) {
            return InteractionResultHolder.m_19098_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // The strike is resolved on the client by DiveHunt.
        if (!level.m_5776_()) {
            return;
        }
        int used = m_8105_(stack) - timeLeft;
        // DistExecutor runs the call only on the client, so the client-only DiveHunt class is
        // never loaded on a dedicated server.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DiveHunt.release(entity, used));
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.velvarix.harpoon.tip").m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("item.velvarix.harpoon.use").m_130940_(ChatFormatting.GRAY));
    }
}
