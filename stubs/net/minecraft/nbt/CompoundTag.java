// Stand-in for the host: net.minecraft.nbt.CompoundTag.
package net.minecraft.nbt;

public class CompoundTag {
}
