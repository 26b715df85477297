// Stand-in for the host: net.minecraft.commands.arguments.blocks.BlockPredicateArgument.
package net.minecraft.commands.arguments.blocks;

public class BlockPredicateArgument {
}
