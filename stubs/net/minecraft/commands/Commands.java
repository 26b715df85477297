// Stand-in for the host: net.minecraft.commands.Commands.
package net.minecraft.commands;

public class Commands {
}
