/*
 * Reworks eating the apple item for players. onFinish swaps its effects for a fixed set and starts
 * a per-player cooldown, and onStart reads that cooldown to refuse a new eat and report the
 * seconds left.
 */
package com.velvarix.combat;

import com.velvarix.feed.FeedKind;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Golden apple rework: eating one replaces its effects with a fixed set, and a 30 s
 * cooldown keeps it from being eaten back to back.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class GoldenApple {
    private GoldenApple() {
    }

    public static final int COOLDOWN_TICKS = 10 * 60; // 30 s at 20 TPS

    @SubscribeEvent
    public static void onStart(LivingEntityUseItemEvent.Start event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getItem().m_150930_(Items.f_42437_)) return;
        if (!player.m_36335_().m_41519_(Items.f_42437_)) return;
        event.setCanceled(true); // holding the key does nothing
        // Half the 600-tick cooldown left gives 0.5 × 600 / 20 = 15 s; the Math.max below shows 1
        // instead of 0 near the end.
        int left = Math.round(player.m_36335_().m_41521_(Items.f_42437_, 0f)
                * COOLDOWN_TICKS / 20f);
        FeedKind.ALERT.send(player, Component.m_237110_(
                "combat.velvarix.apple_cooldown", Math.max(1, left)));
    }

    @SubscribeEvent
    public static void onFinish(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!event.getItem().m_150930_(Items.f_42437_)) return;
        // These are cleared first so the fixed instances below replace any active ones instead of
        // combining with them; the third one removed is not given back.
        player.m_21195_(MobEffects.f_19605_);
        player.m_21195_(MobEffects.f_19617_);
        player.m_21195_(MobEffects.f_19606_);
        player.m_21195_(MobEffects.f_19607_);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 20 * 60, 1));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 20 * 60, 0));
        // The cooldown starts only on a finished eat, so a refused or interrupted eat leaves no
        // cooldown.
        player.m_36335_().m_41524_(Items.f_42437_, COOLDOWN_TICKS);
    }
}
