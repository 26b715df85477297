// Stand-in for the host: net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

public class IntArrayTag {
}
