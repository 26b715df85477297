// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockStateArgument.
package net.minecraft.commands.arguments.blocks;

public class BlockStateArgument {
}
