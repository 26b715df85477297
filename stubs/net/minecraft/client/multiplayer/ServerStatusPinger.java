// Stand-in for the host: net.minecraft.client.multiplayer.ServerStatusPinger.
package net.minecraft.client.multiplayer;

public class ServerStatusPinger {
}
