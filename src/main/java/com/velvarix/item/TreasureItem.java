/*
 * Opening a treasure on the server adds a rolled, price-scaled coin amount to the player's
 * progress and gives 1 to 3 abyssal essence. One time in six it also gives a random boost charm,
 * and then the treasure is spent. The coin change is synced to the client at once, and the result
 * is announced with two sounds, a gold message and a stats increment.
 */
package com.velvarix.item;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.capability.PlayerProgress;
import com.velvarix.economy.BoostType;
import com.velvarix.economy.Prices;
import com.velvarix.registry.FCItems;
import com.velvarix.server.db.Stats;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * A treasure that, opened, gives coins, abyssal essence and now and then a
 * boost charm.
 */
public class TreasureItem extends HintItem {

    public TreasureItem(Properties props) {
        super(props, "tooltip.velvarix.treasure_hint");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client and any non-server player only report success; every roll and reward happens
        // on the server.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        RandomSource random = level.f_46441_;
        // 300-899 base coin, scaled by Prices.reward.
        long coin = Prices.reward(300 + random.m_188503_(600));
        // A bound of 3 yields 0 to 2, so the player gets 1 to 3 essence.
        int abyssal = 1 + random.m_188503_(3);

        PlayerProgress prog = FCCapabilities.get(sp);
        prog.addCoins(coin);
        // Synced right after adding coins, so the client's balance matches the server's.
        FCCapabilities.sync(sp, prog);

        ItemHandlerHelper.giveItemToPlayer(sp, new ItemStack(FCItems.ABYSSAL_ESSENCE.get(), abyssal));
        // One in six also gives a random boost charm.
        boolean boost = random.m_188503_(6) == 0;
        if (boost) {
            BoostType[] all = BoostType.values();
            // Every boost type is equally likely.
            BoostType got = all[random.m_188503_(all.length)];
            ItemHandlerHelper.giveItemToPlayer(sp, new ItemStack(FCItems.BOOSTS.get(got).get()));
        }
        // One treasure is spent per opening, in creative mode too.
        stack.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11749_, SoundSource.PLAYERS, 0.8f,
                1.1f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6f,
                0.8f);
        // The message key depends on whether a charm was given, and the coin and essence counts
        // fill either one.
        sp.m_5661_(Component.m_237110_(
                boost ? "message.velvarix.treasure_opened_charm"
                      : "message.velvarix.treasure_opened", coin, abyssal)
                .m_130940_(ChatFormatting.GOLD), true);
        Stats.increment(sp, Stats.Key.TREASURES);
        return InteractionResultHolder.m_19096_(stack);
    }
}
