// Stand-in for the host: net.minecraft.server.packs.resources.ResourceManager.
package net.minecraft.server.packs.resources;

public class ResourceManager {
}
