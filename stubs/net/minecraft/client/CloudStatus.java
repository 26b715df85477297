// Stand-in for the host: net.minecraft.client.CloudStatus.
package net.minecraft.client;

public class CloudStatus {
}
