// Stand-in for the host: net.minecraft.commands.arguments.ResourceLocationArgument.
package net.minecraft.commands.arguments;

public class ResourceLocationArgument {
}
