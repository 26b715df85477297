package com.velvarix.item;

import com.velvarix.location.Hologram;
import com.velvarix.location.Holograms;
import com.velvarix.location.SpawnBoards;
import com.velvarix.location.SpawnZone;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Places a hologram next to the clicked block. The {@link Kind} picks what it places: a tops
 * board, a donors board or a text hologram. Only players with permission level 2 may use it.
 */
public class HologramPlacerItem extends Item {

    /** What a placer writes into the world. */
    public enum Kind {
        TOPS("tops"), DONORS("donors"), TEXT("text");

        final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /**
     * How far above the clicked spot a board is placed.
     */
    private static final double BOARD_RISE = 3.5D;

    private final Kind kind;

    public HologramPlacerItem(Kind kind, Properties properties) {
        super(properties);
        this.kind = kind;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // Success on the client only plays the hand swing; the placement itself happens on the
        // server.
        if (level.m_5776_()) return InteractionResult.SUCCESS;     // the server writes; the world syncs

        if (!(context.m_43723_() instanceof ServerPlayer player)) return InteractionResult.PASS;
        // Level 2 is the permission level of an operator able to run cheat commands.
        if (!player.m_20310_(2)) {
            player.m_5661_(Component.m_237115_("holoplacer.velvarix.no_rights")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // The hologram goes in the block next to the clicked face, not into the clicked block.
        BlockPos on = context.m_8083_().m_121945_(context.m_43719_());
        switch (kind) {
            case TOPS, DONORS -> {
                // Boards may only be placed at spawn.
                if (!SpawnZone.isSpawn(level)) {
                    player.m_5661_(Component.m_237115_("holoplacer.velvarix.spawn_only")
                            .m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }

                // Raised above the clicked spot, turned by the player's yaw.
                Vec3 at = new Vec3(on.m_123341_() + 0.5, on.m_123342_() + BOARD_RISE, on.m_123343_() + 0.5);
                // The boolean picks a donors board over a tops board; the yaw turns the board to
                // face the player.
                SpawnBoards.placeAt(player.f_8924_, kind == Kind.DONORS, at, player.m_146908_());
            }
            case TEXT -> {
                Holograms data = Holograms.get(player.f_8924_);
                // A text hologram starts with id 0 and is stored in the level it was placed in,
                // 1.2 blocks above the spot.
                data.add(Hologram.fresh(0, level.m_46472_().m_135782_(),
                        on.m_123341_() + 0.5, on.m_123342_() + 1.2, on.m_123343_() + 0.5));
                // Every player gets the updated list, and the placer also gets a separate copy
                // with the flag set to true.
                Holograms.broadcast(player.f_8924_);
                Holograms.sendTo(player, true);
            }
        }

        player.m_284548_().m_8767_(ParticleTypes.f_123810_, on.m_123341_() + 0.5, on.m_123342_() + 1.0,
                on.m_123343_() + 0.5, 14, 0.3, 0.6, 0.3, 0.02);
        level.m_5594_(null, on, SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 1.3F);
        player.m_5661_(Component.m_237115_("holoplacer.velvarix.placed." + kind.id)
                .m_130940_(ChatFormatting.GREEN), true);
        // CONSUME is returned, but the placer's stack is never shrunk, so one placer can be used
        // again and again.
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("holoplacer.velvarix." + kind.id + ".tip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
