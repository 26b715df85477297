// Stand-in for the host: net.minecraft.client.color.block.BlockColor.
package net.minecraft.client.color.block;

public class BlockColor {
}
