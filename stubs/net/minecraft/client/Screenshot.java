// Stand-in for the host: net.minecraft.client.Screenshot.
package net.minecraft.client;

public class Screenshot {
}
