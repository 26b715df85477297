/*
 * Throws groundbait onto the water block the player is looking at. A ray from the player's view is
 * cast against fluid sources. Without a water hit, the throw is refused. On the server a hit
 * records the bait with this item's BaitType in the level's Groundbait store, reports the throw to
 * the battle pass, and plays a splash with bubbles and a sound. Either way, the success path then
 * spends one item and starts a cooldown.
 */
package com.velvarix.item;

import com.velvarix.battlepass.Pass;
import com.velvarix.fishing.Groundbait;
import com.velvarix.tackle.BaitType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Groundbait, thrown onto water to bait it with its {@link BaitType} (see {@link Groundbait}).
 */
public class GroundbaitItem extends Item {
    /**
     * The bait type recorded in the Groundbait store and shown in the chat message and tooltip.
     */
    private final BaitType type;

    public GroundbaitItem(BaitType type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public BaitType type() {
        return type;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Use the water the player is looking at, not the one beneath them.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
        // A throw is refused both when the ray hits no block and when the hit block's fluid state
        // is empty. The message is sent only on the server so the player does not see it twice,
        // and the fail result leaves the stack unchanged.
        if (hit.m_6662_() != HitResult.Type.BLOCK ||
                level.m_6425_(hit.m_82425_()).m_76178_()) {
            if (!level.m_5776_()) player.m_5661_(Component.m_237115_("message.velvarix.bait_needs_water")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Only the server changes the world. The client skips this block but still reaches the
        // consumption and cooldown below, so its own view of the stack matches.
        if (level instanceof ServerLevel sl) {
            BlockPos at = hit.m_82425_();
            // The bait is stored by the hit position, its type and the thrower's UUID.
            Groundbait.get(sl).add(sl, at, type, player.m_20148_());
            // Battle pass progress.
            if (player instanceof ServerPlayer serverPlayer) Pass.onGroundbait(serverPlayer);

            // A splash and bubbles where the bait lands.
            sl.m_8767_(ParticleTypes.f_123769_, at.m_123341_() + 0.5, at.m_123342_() + 1.0,
                    at.m_123343_() + 0.5, 30, 1.2, 0.1, 1.2, 0.05);
            sl.m_8767_(ParticleTypes.f_123772_, at.m_123341_() + 0.5, at.m_123342_() + 0.9,
                    at.m_123343_() + 0.5, 18, 1.4, 0.2, 1.4, 0.02);
            sl.m_5594_(null, at, SoundEvents.f_11917_, SoundSource.PLAYERS, 0.8F, 1.0F);
            player.m_5661_(Component.m_237110_("message.velvarix.swim_baited",
                    Component.m_237115_(type.translationKey()).m_130948_(type.color()))
                    .m_130940_(ChatFormatting.GREEN), true);
        }

        // Players whose abilities allow instant building, as in creative mode, keep the item.
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        // One-second cooldown against spamming.
        player.m_36335_().m_41524_(this, 20);
        // Success on the client side and consume on the server side.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.velvarix.groundbait",
                Component.m_237115_(type.translationKey()).m_130948_(type.color())));
        // The numbers 7 and 6 are passed into the hint text as they stand.
        tooltip.add(Component.m_237110_("tooltip.velvarix.groundbait_hint",
                7, 6).m_130940_(ChatFormatting.DARK_GRAY));
    }
}
