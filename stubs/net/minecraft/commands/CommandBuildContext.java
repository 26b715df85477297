// Stand-in for the host: net.minecraft.commands.CommandBuildContext.
package net.minecraft.commands;

public class CommandBuildContext {
}
