// Stand-in for the host: net.minecraft.core.UUIDUtil.
package net.minecraft.core;

public class UUIDUtil {
}
