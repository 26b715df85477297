// Stand-in for the host: net.minecraft.nbt.Tag.
package net.minecraft.nbt;

public class Tag {
}
