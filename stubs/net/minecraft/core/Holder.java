// Stand-in for the host: net.minecraft.core.Holder.
package net.minecraft.core;

public class Holder<T> {
}
