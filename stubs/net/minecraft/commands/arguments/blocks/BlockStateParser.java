// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockStateParser.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
