// Stand-in for the host: net.minecraft.client.Timer.
package net.minecraft.client;

public class Timer {
}
