package com.velvarix.block;

import com.velvarix.block.entity.BottleBlockEntity;
import com.velvarix.item.DrinkItem;
import com.velvarix.registry.FCBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sneak-right-clicking the top of a block with a drink or a glass bottle sets it down
 * as a bottle block instead of using the item.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class BottlePlacement {

    private BottlePlacement() {}

    /** Drinks and glass bottles. */
    private static boolean placeable(ItemStack stack) {
        return stack.m_41720_() instanceof DrinkItem || stack.m_150930_(Items.f_42590_);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        ItemStack held = event.getItemStack();
        // Needs both a placeable item and sneaking; otherwise the click is left to normal
        // handling.
        if (!placeable(held) || !player.m_6144_()) return;

        // Only a click on the top face sets the bottle down.
        if (event.getFace() != Direction.UP) return;

        Level level = event.getLevel();
        BlockPos at = event.getPos().m_7494_();

        // Decided from the event alone, so client and server agree on cancelling it.
        event.setUseItem(net.minecraftforge.eventbus.api.Event.Result.DENY);
        event.setCanceled(true);

        // Everything below runs on the server only.
        if (level.m_5776_()) return;

        // The space above must be replaceable and the clicked face sturdy, or nothing is placed.
        if (!level.m_8055_(at).m_247087_()) return;
        if (!level.m_8055_(event.getPos()).m_60783_(level, event.getPos(), Direction.UP)) return;

        boolean water = level.m_6425_(at).m_76152_() == Fluids.f_76193_;
        BlockState state = FCBlocks.BOTTLE.get().m_49966_()
                .m_61124_(BottleBlock.WATERLOGGED, water);
        // Flag 3 updates neighbours and sends the change to clients; stop if the world refuses the
        // block.
        if (!level.m_7731_(at, state, 3)) return;

        if (level.m_7702_(at) instanceof BottleBlockEntity bottle) {
            // Face the player, with a little random jitter.
            float yaw = player.m_146908_() + 180f
                    + (level.f_46441_.m_188501_() - 0.5f) * 24f;
            // The held stack is stored before one is taken, so the block entity must keep its own
            // single copy.
            bottle.set(held, yaw);
        }
        // Record the block as player-placed.
        if (level instanceof ServerLevel serverLevel) {
            com.velvarix.server.PlacedBlocks.get(serverLevel).add(at);
        }
        // Creative players keep the held item.
        if (!player.m_150110_().f_35937_) held.m_41774_(1);
        level.m_5594_(null, at, SoundEvents.f_11986_, SoundSource.BLOCKS, 0.7f, 1.1f);
    }
}
