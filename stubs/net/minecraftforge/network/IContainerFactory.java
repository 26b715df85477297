// Stand-in for the host: net.minecraftforge.network.IContainerFactory.
package net.minecraftforge.network;

public class IContainerFactory<T> {
}
