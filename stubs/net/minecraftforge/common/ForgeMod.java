// Stand-in for the host: net.minecraftforge.common.ForgeMod.
package net.minecraftforge.common;

public class ForgeMod {
}
