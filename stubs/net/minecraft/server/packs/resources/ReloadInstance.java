// Stand-in for the host: net.minecraft.server.packs.resources.ReloadInstance.
package net.minecraft.server.packs.resources;

public class ReloadInstance {
}
