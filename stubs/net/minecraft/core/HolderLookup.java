// Stand-in for the host: net.minecraft.core.HolderLookup.
package net.minecraft.core;

public class HolderLookup<T> {
}
