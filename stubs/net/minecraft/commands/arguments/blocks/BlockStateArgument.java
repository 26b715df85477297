// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockStateArgument, a block state argument.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    private BlockStateArgument() {
    }

    /** block(context) */
    public static BlockStateArgument m_234650_(CommandBuildContext context) {
        // The build context is ignored here, unlike the game, which takes its block lookup from
        // it.
        return new BlockStateArgument();
    }

    /** getBlock */
    public static BlockInput m_116123_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, BlockInput.class);
    }

    @Override
    public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        BlockStateParser.BlockResult result = BlockStateParser.m_234691_(null, reader, true);
        return new BlockInput(result.f_234748_(), result.f_234750_());
    }
}
