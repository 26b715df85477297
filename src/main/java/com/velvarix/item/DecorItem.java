package com.velvarix.item;

import com.velvarix.client.DecorGhost;
import com.velvarix.island.DecorBuilds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * A decoration block item. For a survival player it does not place the block
 * directly: the server starts a build through {@link DecorBuilds}, and the
 * client shows a ghost of the piece where it will land.
 */
public class DecorItem extends BlockItem {

    public DecorItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // The player is checked for null first, because a use without a player has no abilities to
        // read.
        if (context.m_43723_() == null || context.m_43723_().m_150110_().f_35937_) {
            // Creative players and uses without a player place the block normally.
            return super.m_6225_(context);
        }
        BlockPlaceContext place = new BlockPlaceContext(context);
        // Fails when the target cannot be replaced, so neither side starts a build or a ghost.
        if (!place.m_7059_()) {
            return InteractionResult.FAIL;
        }
        BlockHitResult hit = new BlockHitResult(context.m_43720_(), context.m_43719_(),
                context.m_8083_(), context.m_43721_());
        // The server starts the build at the adjusted placement position and returns CONSUME
        // without placing the block now.
        if (context.m_43723_() instanceof ServerPlayer player) {
            // The server starts the build.
            DecorBuilds.start(player, context.m_43724_(), hit, place.m_8083_());
            return InteractionResult.CONSUME;
        }

        // Client side: only show a ghost of the piece where it will be built.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> DecorGhost.building(place.m_8083_(), this));
        // SUCCESS on the client plays the swing, while the ghost marks where the server will
        // build.
        return InteractionResult.SUCCESS;
    }

    /** Performs the normal block placement. */
    public InteractionResult finish(BlockPlaceContext context) {
        // Skips the build override and places the block directly, for use when a build finishes.
        return super.m_40576_(context);
    }
}
