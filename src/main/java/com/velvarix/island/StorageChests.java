/*
 * Turns a single vanilla chest on the islands into a storage chest when a player who may build
 * there uses it, moving its items across and opening the new chest instead of the vanilla one.
 * Runs at low priority and steps aside when the event is already cancelled, block use is denied or
 * the click is client-side.
 */
package com.velvarix.island;

import com.velvarix.block.StorageChestBlock;
import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.location.LocationManager;
import com.velvarix.registry.FCBlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Using a single vanilla chest on the islands turns it into a storage chest, keeping its contents. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class StorageChests {

    private StorageChests() {
    }

    /** Sneaking with an item in hand leaves the vanilla chest alone. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_5776_() || event.isCanceled()) return;
        if (event.getUseBlock() == Event.Result.DENY) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!level.m_46472_().equals(LocationManager.ISLANDS)) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Leaves the vanilla chest alone so an item can be used or placed against it.
        if (player.m_36341_() && !player.m_21205_().m_41619_()) return;

        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);
        if (!state.m_60713_(Blocks.f_50087_)) return;
        if (state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) return; // doubles: vanilla

        // Permission level 2 or higher bypasses the island build check.
        boolean admin = player.m_20310_(2);
        if (!admin && !IslandManager.get(level).mayBuildAt(pos, player.m_20148_())) return;

        if (!(level.m_7702_(pos) instanceof ChestBlockEntity old)) return;
        old.m_59640_(player);
        ItemStack[] items = new ItemStack[old.m_6643_()];
        for (int i = 0; i < items.length; i++) items[i] = old.m_8020_(i).m_41777_();
        // The old chest is emptied before its block is replaced, so the swap does not drop its
        // contents into the world.
        old.m_6211_();

        // Keeps the old chest's facing and waterlogged state; the type is not copied because only
        // single chests reach here.
        BlockState storage = FCBlocks.STORAGE_CHEST.get().m_49966_()
                .m_61124_(ChestBlock.f_51478_, state.m_61143_(ChestBlock.f_51478_))
                .m_61124_(ChestBlock.f_51480_, (Boolean) state.m_61143_(ChestBlock.f_51480_));
        level.m_7731_(pos, storage, Block.UPDATE_ALL);
        if (!(level.m_7702_(pos) instanceof StorageChestBlockEntity chest)) return;
        // Copies only as many slots as both containers hold.
        for (int i = 0; i < items.length && i < chest.store().getSlots(); i++) {
            chest.store().setStackInSlot(i, items[i]);
        }
        // Marks the block entity changed so the moved items are saved.
        chest.m_6596_();

        // Cancelling with SUCCESS stops the vanilla chest screen from opening as well.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        player.m_5661_(Component.m_237115_("storage.velvarix.converted").m_130940_(ChatFormatting.GOLD), true);
        StorageChestBlock.open(player, chest, 0);
    }
}
