/*
 * Defines a consumable boost item configured with a BoostType, a magnitude fraction and a duration
 * in minutes. Its use only takes effect when m_5776_ is false and the player is a ServerPlayer. In
 * that case it registers the boost with Boosts, counts a stat, takes one item unless the player's
 * f_35937_ ability flag is set, then plays a sound and shows a message. The tooltip override turns
 * the same three fields into text.
 */
package com.velvarix.item;

import com.velvarix.economy.BoostType;
import com.velvarix.economy.Boosts;
import com.velvarix.server.db.Stats;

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

/** Consumable that grants a temporary boost on use. */
public class BoostItem extends Item {

    private final BoostType type;
    /**
     * Fraction of the effect. The tooltip multiplies it by 100, so 0.25 is shown as 25%.
     */
    private final float magnitude;
    private final int minutes;

    public BoostItem(BoostType type, float magnitude, int minutes, Properties properties) {
        super(properties);
        this.type = type;
        this.magnitude = magnitude;
        this.minutes = minutes;
    }

    public BoostType boostType() {
        return type;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.m_5776_() && player instanceof ServerPlayer sp) {
            // Minutes are converted to milliseconds with a long literal so the product cannot
            // overflow int; 30 minutes gives 1,800,000.
            Boosts.grant(sp.m_20148_(), type, magnitude, minutes * 60_000L, "item");
            // Every use counts under Stats.Key.BOOSTS_FISHED, whatever the boost type.
            Stats.increment(sp, Stats.Key.BOOSTS_FISHED);
            // The stack keeps its item when the player's f_35937_ ability flag is set.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 0.5f, 1.5f);
            player.m_5661_(
                    Component.m_237110_("message.velvarix.boost_started",
                            Component.m_237115_(type.translationKey()).m_130940_(type.color()), minutes)
                            .m_130940_(ChatFormatting.GREEN), true);
            return InteractionResultHolder.m_19096_(stack);
        }
        // In any other case m_19090_ is returned with the stack unchanged, and no boost is
        // granted.
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_(type.descriptionKey()).m_130940_(ChatFormatting.GRAY));
        // Math.round makes the shown percentage whole. For example, 0.125 gives 12.5, which rounds
        // to 13.
        int percent = Math.round(magnitude * 100f);
        tooltip.add(Component.m_237110_("tooltip.velvarix.boost_effect", percent + "%", minutes)
                .m_130940_(type.color()));
        tooltip.add(Component.m_237115_("tooltip.velvarix.boost_temporary")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
