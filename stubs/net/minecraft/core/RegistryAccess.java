// Stand-in for the host: net.minecraft.core.RegistryAccess.
package net.minecraft.core;

public class RegistryAccess {
}
