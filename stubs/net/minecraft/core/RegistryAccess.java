// Stand-in for the host: net.minecraft.core.RegistryAccess, the registries of a world.
package net.minecraft.core;

/**
 * This interface is empty here; the game's RegistryAccess hands out its registries by key.
 */
public interface RegistryAccess {
}
