// Stand-in for the host: net.minecraft.client.Camera.
package net.minecraft.client;

public class Camera {
}
