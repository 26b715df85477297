// Stand-in for the host: net.minecraft.client.GraphicsStatus.
package net.minecraft.client;

public class GraphicsStatus {
}
