// Stand-in for the host: net.minecraft.core.NonNullList.
package net.minecraft.core;

public class NonNullList<T> {
}
