// Stand-in for the host: net.minecraft.nbt.ListTag.
package net.minecraft.nbt;

public class ListTag {
}
