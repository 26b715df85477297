// Stand-in for the host: net.minecraft.client.Minecraft.
package net.minecraft.client;

public class Minecraft {
}
