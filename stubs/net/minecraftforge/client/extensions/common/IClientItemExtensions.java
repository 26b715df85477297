// Stand-in for the host: net.minecraftforge.client.extensions.common.IClientItemExtensions.
package net.minecraftforge.client.extensions.common;

public class IClientItemExtensions {
}
