// Stand-in for the host: net.minecraft.client.gui.components.Button.
package net.minecraft.client.gui.components;

public class Button {
}
