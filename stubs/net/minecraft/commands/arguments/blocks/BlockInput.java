// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockInput, a block state (and NBT) given to a command.
package net.minecraft.commands.arguments.blocks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInput {
    private final BlockState state;
    private final CompoundTag tag;

    public BlockInput(BlockState state, CompoundTag tag) {
        this.state = state;
        this.tag = tag;
    }

    /** getState */
    public BlockState m_114669_() {
        return state;
    }
}
