// Stand-in for the host: the logical side (client or server) code runs on.
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT, SERVER;
}
