// Stand-in for the host: net.minecraft.tags.FluidTags.
package net.minecraft.tags;

public class FluidTags {
}
