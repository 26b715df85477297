/*
 * Turns a chest block into a storage block that never pairs into a double chest and opens a paged
 * StorageMenu instead of the usual chest screen. Opening runs on the server. open builds the menu
 * for a page and sends the chest position, tier, page and upgrade permission to the client as
 * extra open data. mayUpgrade grants permission from op level or from island ownership in the
 * islands dimension. Contents drop from the StorageChestBlockEntity when the block is replaced by
 * another block.
 */
package com.velvarix.block;

import com.velvarix.block.entity.StorageChestBlockEntity;
import com.velvarix.island.IslandManager;
import com.velvarix.location.LocationManager;
import com.velvarix.menu.StorageMenu;
import com.velvarix.registry.FCBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

/**
 * Storage chest - opens a paged {@link StorageMenu} keyed to its position. It is
 * always a single chest.
 */
public class StorageChestBlock extends ChestBlock {
    public StorageChestBlock(BlockBehaviour.Properties properties) {
        // The entity type is passed as a supplier, so the registry entry is fetched when needed
        // rather than at construction. The raw cast fits it to the ChestBlock constructor.
        super(properties, () -> (BlockEntityType) FCBlockEntities.STORAGE_CHEST.get());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // This creates the storage entity rather than a plain chest entity.
        return new StorageChestBlockEntity(pos, state);
    }

    /**
     * Placed as a single chest facing the player, waterlogged when placed in
     * water.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the water source fluid matches, so placing into flowing water leaves the chest dry.
        boolean water = context.m_43725_().m_6425_(context.m_8083_()).m_76152_() == Fluids.f_76193_;
        // Facing is the opposite of the player's look direction, so the front faces the player.
        return m_49966_().m_61124_(f_51478_, context.m_8125_().m_122424_())
                .m_61124_(f_51479_, ChestType.SINGLE).m_61124_(f_51480_, water);
    }

    /**
     * This replaces ChestBlock's neighbour update entirely, because super is never called.
     */
    @Override
    public BlockState m_7417_(BlockState state, Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        if (state.m_61143_(f_51480_)) {
            // A waterlogged chest schedules a water tick at the fluid's usual delay, so the
            // surrounding water keeps flowing.
            level.m_186469_(pos, Fluids.f_76193_, Fluids.f_76193_.m_6718_(level));
        }
        // ChestBlock's neighbour logic lines up double-chest halves; ours are
        // always singles, so hold fast to a single.
        return state.m_61143_(f_51479_) == ChestType.SINGLE
                ? state
                : state.m_61124_(f_51479_, ChestType.SINGLE);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.m_5776_()) {
            // The client reports success, and only the server opens the menu.
            return InteractionResult.SUCCESS;
        }
        // A non-server player or a missing entity opens nothing, but the click is still consumed.
        if (player instanceof ServerPlayer serverPlayer) {
            if (level.m_7702_(pos) instanceof StorageChestBlockEntity chest) {
                // A right-click always opens the first page, page 0.
                open(serverPlayer, chest, 0);
            }
        }
        return InteractionResult.CONSUME;
    }

    /** Opens the chest's menu at the given page. */
    public static void open(ServerPlayer player, StorageChestBlockEntity chest, int page) {
        // The menu factory captures this chest and page, and the title is the translatable block
        // name.
        MenuProvider provider = new SimpleMenuProvider(
                (id, inv, p) -> new StorageMenu(id, inv, chest, page),
                Component.m_237115_("block.velvarix.storage_chest"));
        // Tier and permission are worked out before the screen opens so they can be written into
        // the buffer.
        int tier = chest.tier();
        boolean own = mayUpgrade(player, chest);
        NetworkHooks.openScreen(player, provider, buf -> {
            // The write order is position, tier as VarInt, page as VarInt, then the boolean. The
            // client-side reader must read in the same order and with the same types.
            buf.m_130064_(chest.m_58899_());
            buf.m_130130_(tier);
            buf.m_130130_(page);
            // Whether this player may upgrade the chest.
            buf.writeBoolean(own);
        });
    }

    /**
     * Ops may always upgrade; otherwise only the owner of the island the chest
     * stands on.
     */
    public static boolean mayUpgrade(ServerPlayer player, StorageChestBlockEntity chest) {
        // Permission level 2 or higher counts as op and skips the island checks.
        if (player.m_20310_(2)) return true; // op
        // A chest whose level is not a ServerLevel, including one with no level, gets false.
        if (chest.m_58904_() instanceof ServerLevel level) {
            // Outside the islands dimension, only ops may upgrade.
            if (!level.m_46472_().equals(LocationManager.ISLANDS)) return false;
            UUID owner = IslandManager.get(level).ownerAt(chest.m_58899_());
            // A null owner, such as no island at that spot, never equals the player's UUID, so the
            // result is false.
            return player.m_20148_().equals(owner);
        }
        return false;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block is replaced by a different one, not on a state change.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof StorageChestBlockEntity chest) {
                chest.dropContents(level, pos);
            }
        }
        // Super still runs so the chest's normal removal, including its block entity, follows the
        // drop.
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
