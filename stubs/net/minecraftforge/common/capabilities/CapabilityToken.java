// Stand-in for the host: net.minecraftforge.common.capabilities.CapabilityToken.
package net.minecraftforge.common.capabilities;

public class CapabilityToken<T> {
}
