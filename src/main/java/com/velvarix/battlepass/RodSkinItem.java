/*
 * Lets a player use this item to mark the fishing rod in their other hand with the gold skin,
 * which is a string stored under the FcSkin key in the rod's tag, and gold() is the test for that
 * mark. A use passes through three checks in order: the side and player type, that the other hand
 * holds a velvarix FishingRodItem, and that the rod is not already gold. Each failed check returns
 * without changing anything, and the last two also send the player a short message. On success it
 * writes the tag, takes one skin item unless the player's f_35937_ ability flag is set, plays a
 * sound and confirms.
 */
package com.velvarix.battlepass;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Applies a cosmetic skin to the fishing rod held in the other hand, stored in the rod's
 * {@code FcSkin} tag.
 */
public class RodSkinItem extends Item {

    public RodSkinItem(Properties props) { super(props); }

    public static final String SKIN = "FcSkin";
    public static final String GOLD = "gold";

    /**
     * True only when the stack has a tag and its FcSkin string equals "gold"; the m_41782_ check
     * comes first, so a stack with no tag gives false.
     */
    public static boolean gold(ItemStack rod) {
        return rod.m_41782_() && GOLD.equals(rod.m_41783_().m_128461_(SKIN));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack skin = player.m_21120_(hand);
        // The rod is looked for in whichever hand did not trigger the use, so the skin works from
        // either hand: a use from OFF_HAND checks MAIN_HAND, and the other way round.
        ItemStack rod = player.m_21120_(hand == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        // Only the ServerPlayer path below changes anything; every other case hands the skin stack
        // back untouched through m_19090_.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(skin);
        }
        if (!(rod.m_41720_() instanceof com.velvarix.item.FishingRodItem)) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("pass.velvarix.skin_need_rod")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(skin);
        }
        if (gold(rod)) {
            sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("pass.velvarix.skin_already")
                    .m_130940_(net.minecraft.ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19100_(skin);
        }
        // The rod is marked and the skin consumed only after both checks have passed, so a refused
        // use never costs a skin item.
        rod.m_41784_().m_128359_(SKIN, GOLD);
        if (!player.m_150110_().f_35937_) skin.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), net.minecraft.sounds.SoundEvents.f_12471_,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
        sp.m_5661_(net.minecraft.network.chat.Component.m_237115_("pass.velvarix.skin_done")
                .m_130940_(net.minecraft.ChatFormatting.GOLD), true);
        return InteractionResultHolder.m_19096_(skin);
    }

    @Override
    public void m_7373_(ItemStack stack, @org.jetbrains.annotations.Nullable Level level,
                        java.util.List<net.minecraft.network.chat.Component> tip, net.minecraft.world.item.TooltipFlag flag) {
        tip.add(net.minecraft.network.chat.Component.m_237115_("pass.velvarix.skin_tip")
                .m_130940_(net.minecraft.ChatFormatting.GRAY));
        tip.add(net.minecraft.network.chat.Component.m_237115_("pass.velvarix.from_pass")
                .m_130940_(net.minecraft.ChatFormatting.DARK_GRAY));
    }
}
