// Stand-in for the host: net.minecraft.nbt.NbtUtils.
package net.minecraft.nbt;

public class NbtUtils {
}
