// Stand-in for the host: net.minecraft.nbt.NbtAccounter.
package net.minecraft.nbt;

public class NbtAccounter {
}
