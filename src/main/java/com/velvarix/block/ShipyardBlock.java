package com.velvarix.block;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.menu.ShipyardMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

/** The shipyard station: right-click it to open the {@link ShipyardMenu} (selling, the shop and
 *  ship upgrades). */
public class ShipyardBlock extends StationBlock {
    private static final VoxelShape SHAPE = Block.m_49796_(1, 0, 1, 15, 14, 15);

    public ShipyardBlock(BlockBehaviour.Properties p) { super(p, SHAPE); }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The client just reports success; the server opens the menu.
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            // The screen prices and gates everything from the client's progress, so it is synced
            // before the menu opens.
            FCCapabilities.sync(sp);
            // The shipyard menu's client factory reads no extra data.
            NetworkHooks.openScreen(sp, new SimpleMenuProvider(
                    (id, inv, p) -> new ShipyardMenu(id, inv),
                    Component.m_237115_("container.velvarix.shipyard")));
        }
        return InteractionResult.CONSUME;
    }
}
