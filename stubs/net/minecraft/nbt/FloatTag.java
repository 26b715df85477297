// Stand-in for the host: net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

public class FloatTag {
}
