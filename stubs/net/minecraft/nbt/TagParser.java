// Stand-in for the host: net.minecraft.nbt.TagParser.
package net.minecraft.nbt;

public class TagParser {
}
