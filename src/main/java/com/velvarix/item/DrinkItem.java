/*
 * Turns a finished use into a drink. Each Dose becomes an effect instance, and a positive
 * drunkSeconds adds one more effect. A sound plays too, and all of this happens only when
 * level.m_5776_() is false. The stack handling that follows runs in every case and hands back an
 * Items.f_42590_ bottle, except for players whose p.m_150110_().f_35937_ is set. The tooltip reads
 * the same doses and drunkSeconds, so what it lists matches what drinking applies.
 */
package com.velvarix.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A drink that applies its potion effects but, unlike a Minecraft potion,
 * can arrive with a consequence: when {@code drunkSeconds} is positive,
 * Nausea rolls over you right after you drink.
 *
 * <p>The tooltip lists every effect with its duration, and the Nausea time.
 */
public class DrinkItem extends Item {

    public record Dose(MobEffect effect, int seconds, int amplifier) {
        MobEffectInstance instance() {
            // Durations are kept in seconds and multiplied by 20 for game ticks, so a 90-second
            // dose lasts 1800 ticks. The flags here are false, true, true, whereas the drunk
            // effect below uses false, false, true.
            return new MobEffectInstance(effect, seconds * 20, amplifier, false, true, true);
        }
    }

    private final List<Dose> doses;
    /** Seconds of Nausea applied afterwards; zero or less for none. */
    private final int drunkSeconds;

    public DrinkItem(Properties props, int drunkSeconds, Dose... doses) {
        super(props.m_41487_(8).m_41489_(new FoodProperties.Builder()
                .m_38760_(1).m_38758_(0.1f).m_38765_().m_38767_()));
        // List.of copies the varargs into an unmodifiable list and throws NullPointerException for
        // a null Dose, so a bad dose fails at construction rather than when drunk.
        this.doses = List.of(doses);
        this.drunkSeconds = drunkSeconds;
    }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.DRINK; }
    @Override public int m_8105_(ItemStack stack) { return 32; }

    @Override
    public SoundEvent m_6023_() { return SoundEvents.f_11911_; }
    @Override
    public SoundEvent m_6061_() { return SoundEvents.f_11911_; }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
        if (!level.m_5776_()) {
            for (Dose d : doses) user.m_7292_(d.instance());
            // Zero or negative values skip this. The amplifier is fixed at 0, so a larger
            // drunkSeconds only lengthens the effect.
            if (drunkSeconds > 0) {
                user.m_7292_(new MobEffectInstance(MobEffects.f_19604_, drunkSeconds * 20,
                        0, false, false, true));
            }
            level.m_5594_(null, user.m_20183_(), SoundEvents.f_12321_,
                    SoundSource.PLAYERS, 0.5f, 1f + level.f_46441_.m_188501_() * 0.2f);
        }
        ItemStack result = super.m_5922_(stack, level, user);
        // Players with this flag keep whatever the parent returned and get no bottle.
        if (user instanceof Player p && p.m_150110_().f_35937_) return result;
        ItemStack bottle = new ItemStack(Items.f_42590_);
        // When the parent left the stack empty, the bottle itself becomes the returned stack.
        if (result.m_41619_()) return bottle;
        // If m_36054_ returns false, the bottle is passed to m_36176_ instead.
        if (user instanceof Player p && !p.m_150109_().m_36054_(bottle)) {
            p.m_36176_(bottle, false);
        }
        return result;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                                TooltipFlag flag) {
        for (Dose d : doses) {
            // Durations print as whole minutes and zero-padded seconds: 90 seconds passes 1 and
            // "30", and 65 seconds passes 1 and "05".
            tooltip.add(Component.m_237110_("tooltip.velvarix.drink_effect",
                    Component.m_237115_(d.effect().m_19481_()),
                    d.seconds() / 60, String.format("%02d", d.seconds() % 60))
                    .m_130940_(ChatFormatting.BLUE));
        }
        if (drunkSeconds > 0) {
            tooltip.add(Component.m_237110_("tooltip.velvarix.drink_drunk", drunkSeconds)
                    .m_130940_(ChatFormatting.RED));
        }
        // The hint line is added even for a drink with no doses and no drunk time.
        tooltip.add(Component.m_237115_("tooltip.velvarix.drink_hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
