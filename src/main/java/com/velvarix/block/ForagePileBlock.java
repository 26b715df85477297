/*
 * Gives a shared forage pile whose KIND state says what it yields. A main-hand click by a server
 * player hands that player, the pile's position and its kind to Expedition.forage, and the client
 * only reports the click.
 */
package com.velvarix.block;

import com.velvarix.saga.Expedition;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A forage pile of the Surface Tide. The pile is permanent and shared; gathering it, with each
 * player's own rest timer, is handed to {@link Expedition#forage}.
 */
public class ForagePileBlock extends Block {

    /**
     * Each forage kind is a separate block state of this one block, and a click reads the kind
     * back from that state.
     */
    public static final EnumProperty<Expedition.Forage> KIND =
            EnumProperty.m_61587_("kind", Expedition.Forage.class);

    private static final VoxelShape SHAPE = Block.m_49796_(2, 0, 2, 14, 6, 14);

    public ForagePileBlock(BlockBehaviour.Properties props) {
        super(props);
        // A pile is DRIFTWOOD unless it is placed with another state.
        m_49959_(m_49966_().m_61124_(KIND, Expedition.Forage.DRIFTWOOD));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering KIND here is what lets the constructor and the click handler set and read it
        // on this block's states.
        builder.m_61104_(KIND);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // SHAPE is a low box 12 by 6 by 12 pixels, two pixels in from each side.
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Off-hand clicks pass so a pile is gathered once per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // Only a server player passes this check, so gathering runs once, on the server.
        if (player instanceof ServerPlayer sp) {
            Expedition.forage(sp, pos, state.m_61143_(KIND));
        }
        // The client gets SUCCESS, so the hand swings, and the server gets CONSUME.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
