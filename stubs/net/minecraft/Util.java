// Stand-in for the host: net.minecraft.Util.
package net.minecraft;

public class Util {
}
