// Stand-in for the host: net.minecraft.nbt.NbtIo.
package net.minecraft.nbt;

public class NbtIo {
}
