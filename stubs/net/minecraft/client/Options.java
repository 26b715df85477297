// Stand-in for the host: net.minecraft.client.Options.
package net.minecraft.client;

public class Options {
}
