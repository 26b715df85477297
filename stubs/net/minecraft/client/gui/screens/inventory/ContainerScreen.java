// Stand-in for the host: net.minecraft.client.gui.screens.inventory.ContainerScreen.
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen {
}
