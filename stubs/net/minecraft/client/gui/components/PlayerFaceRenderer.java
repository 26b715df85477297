// Stand-in for the host: net.minecraft.client.gui.components.PlayerFaceRenderer.
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
