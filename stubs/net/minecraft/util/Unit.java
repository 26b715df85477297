// Stand-in for the host: net.minecraft.util.Unit.
package net.minecraft.util;

public class Unit {
}
