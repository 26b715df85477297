/*
 * Lets a player spend whetstones from one hand and coins to try to raise the sharpening level of a
 * fishing rod held in the other hand. The client only checks that a rod is present, while the
 * server checks the level cap, the stone count and the coin balance, in that order, before
 * charging anything. Once charged, the server rolls the attempt through Sharpening, and announce
 * reports one of three outcomes with a chat message, a sound and stat or battle-pass updates.
 */
package com.velvarix.item;

import com.velvarix.battlepass.Pass;
import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.server.db.Stats;
import com.velvarix.tackle.Sharpening;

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

/** The whetstone. Held beside a rod and used, it tries to raise the rod's sharpening level by one,
 *  for a cost in stones and coins. A failed attempt keeps the cost and may drop the rod a level.
 *  Reaching {@code +8} or higher is announced to the whole server. */
public class WhetstoneItem extends Item {

    public WhetstoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stones = player.m_21120_(hand);
        // The rod must be in whichever hand is not using the stones, so holding the stones in the
        // off hand works as well.
        InteractionHand offHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack rod = player.m_21120_(offHand);
        // This check runs on both sides, so the client also refuses the use when no rod is held,
        // but only the server sends the warning.
        if (!(rod.m_41720_() instanceof FishingRodItem)) {
            if (!level.m_5776_()) player.m_5661_(Component.m_237115_("message.velvarix.sharpen_needs_rod")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stones);
        }
        // Past this point nothing runs on the client, so costs are checked and charged only once,
        // on the server.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19090_(stones);

        int current = Sharpening.level(rod);
        // Level 10 is the ceiling: a rod already at +10 is refused before any cost is looked up.
        if (current >= 10) {
            player.m_5661_(Component.m_237115_("message.velvarix.sharpen_max")
                    .m_130940_(ChatFormatting.GOLD), true);
            return InteractionResultHolder.m_19100_(stones);
        }
        // Both costs are derived from the rod's current level, so they apply to the step from
        // current to current plus one.
        int stoneCost = Sharpening.stoneCost(current);
        long coinCost = Sharpening.coinCost(current);
        PlayerProgress progress = FCCapabilities.get(sp);
        // Only the stones in the used stack count; whetstones elsewhere in the inventory do not
        // make up a shortfall.
        if (stones.m_41613_() < stoneCost) {
            player.m_5661_(Component.m_237110_("message.velvarix.sharpen_need_stones", stoneCost)
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stones);
        }
        // Checking the balance before charging means this path never drives the coin total below
        // zero.
        if (progress.coins() < coinCost) {
            player.m_5661_(Component.m_237110_("message.velvarix.sharpen_need_coins", coinCost)
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stones);
        }

        // The whole fee is paid before the roll, win or lose (creative players pay nothing).
        if (!player.m_150110_().f_35937_) {
            stones.m_41774_(stoneCost);
            progress.addCoins(-coinCost);
        }
        Stats.add(sp, Stats.Key.COINS_SPENT, coinCost);

        // The roll uses the player's random source, and the result tells whether it succeeded, the
        // level the rod ended at and whether a level was lost.
        Sharpening.Result result = Sharpening.attempt(rod, player.m_217043_());
        announce(sp, result);
        return InteractionResultHolder.m_19096_(stones);
    }

    private static void announce(ServerPlayer player, Sharpening.Result result) {
        if (result.success()) {
            Stats.increment(player, Stats.Key.RODS_UPGRADED);
            Pass.onUpgrade(player);   // tell the battle pass about the upgrade
            player.m_5661_(Component.m_237110_("message.velvarix.sharpen_ok", "+" + result.to())
                    .m_130948_(Sharpening.color(result.to())), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11671_,
                    SoundSource.PLAYERS, 0.7f, 1.3f);
            // For example, a success from +7 gives to() of 8, so the whole server is told, while a
            // success from +6 is only shown to the player.
            if (result.to() >= 8) {
                player.f_8924_.m_6846_().m_240416_(Component.m_237110_("message.velvarix.sharpen_broadcast",
                        player.m_5446_(), "+" + result.to()).m_130940_(ChatFormatting.GOLD), false);
            }
        } else if (result.lostLevel()) {
            // A lost level reports the lower level the rod now has, for example +4 after failing
            // at +5.
            player.m_5661_(Component.m_237110_("message.velvarix.sharpen_lost", "+" + result.to())
                    .m_130940_(ChatFormatting.RED), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12018_,
                    SoundSource.PLAYERS, 0.7f, 0.8f);
        } else {
            // A failure that keeps the level only shows a grey message and plays a quieter sound.
            player.m_5661_(Component.m_237115_("message.velvarix.sharpen_failed")
                    .m_130940_(ChatFormatting.GRAY), true);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11998_,
                    SoundSource.PLAYERS, 0.6f, 0.9f);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.velvarix.whetstone").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.velvarix.whetstone_hint").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
