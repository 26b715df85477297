// Stand-in for the host: net.minecraft.client.CameraType.
package net.minecraft.client;

public class CameraType {
}
