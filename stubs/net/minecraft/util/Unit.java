// Stand-in for the host: net.minecraft.util.Unit, the single "nothing" value.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
