// Stand-in for the host: net.minecraft.client.gui.components.Renderable.
package net.minecraft.client.gui.components;

public class Renderable {
}
