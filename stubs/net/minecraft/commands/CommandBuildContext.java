// Stand-in for the host: net.minecraft.commands.CommandBuildContext, what block and item arguments look ids up in (the registries).
package net.minecraft.commands;

/**
 * Empty here; the game's holds registry lookups.
 */
public class CommandBuildContext {
}
