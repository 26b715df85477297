// Stand-in for the host: net.minecraft.tags.BlockTags.
package net.minecraft.tags;

public class BlockTags {
}
