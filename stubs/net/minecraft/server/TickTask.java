// Stand-in for the host: net.minecraft.server.TickTask.
package net.minecraft.server;

public class TickTask {
}
