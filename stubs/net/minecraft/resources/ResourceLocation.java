// Stand-in for the host: net.minecraft.resources.ResourceLocation.
package net.minecraft.resources;

public class ResourceLocation {
}
