// Stand-in for the host: net.minecraft.util.Mth.
package net.minecraft.util;

public class Mth {
}
