// Stand-in for the host: net.minecraft.util.RandomSource.
package net.minecraft.util;

public class RandomSource {
}
