// Stand-in for the host: net.minecraft.util.StringRepresentable.
package net.minecraft.util;

public interface StringRepresentable {
}
