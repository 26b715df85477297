// Stand-in for the host: net.minecraftforge.client.ForgeHooksClient.
package net.minecraftforge.client;

public class ForgeHooksClient {
}
