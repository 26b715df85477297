// Stand-in for the host: net.minecraft.client.OptionInstance.
package net.minecraft.client;

public class OptionInstance<T> {
}
