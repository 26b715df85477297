// Stand-in for the host: net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

public class StringTag {
}
