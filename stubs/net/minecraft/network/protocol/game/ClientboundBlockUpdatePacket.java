// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket, one block state change.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
    private final BlockPos pos;
    private final BlockState blockState;

    public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }

    public ClientboundBlockUpdatePacket(BlockGetter level, BlockPos pos) { this(pos, level.m_8055_(pos)); }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleBlockUpdate(this); }
}
