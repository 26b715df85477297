package com.velvarix.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When a player right-clicks the top face of a snow layer that is not yet a full
 * block while holding a block item other than snow, the snow layer is removed
 * first so the block is placed where the snow was. When the block does not go in, the snow is
 * put back.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class SnowPlacement {
    private SnowPlacement() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled() || event.getUseItem() == Event.Result.DENY || event.getFace() != Direction.UP) {
            return;
        }
        // Only block items can trigger this; other items and empty hands are left to normal use.
        if (!(event.getItemStack().m_41720_() instanceof BlockItem item)) {
            return;
        }
        // Snow layers are skipped so adding a layer to the stack still works.
        if (item.m_40614_() instanceof SnowLayerBlock) {
            return;
        }
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof SnowLayerBlock)) {
            return;
        }
        // A full stack of layers is left alone.
        if (state.m_61143_(SnowLayerBlock.f_56581_) >= 8) {
            return;
        }
        // Honours build permissions such as spawn protection before removing the snow.
        if (!level.m_7966_(event.getEntity(), pos)) {
            return;
        }
        // Runs at low priority before vanilla placement and places the block into the cleared spot
        // itself, so a refused placement can put the snow back; flag 11 updates neighbours and
        // clients.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 11);
        InteractionResult result = event.getItemStack().m_41661_(new UseOnContext(event.getEntity(), event.getHand(), event.getHitVec()));
        if (!result.m_19077_()) {
            level.m_7731_(pos, state, 11);
        }
        event.setCanceled(true);
        event.setCancellationResult(result);
    }
}
