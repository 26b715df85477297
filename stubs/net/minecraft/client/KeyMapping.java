// Stand-in for the host: net.minecraft.client.KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
