// Stand-in for the host: net.minecraft.client.gui.components.MultiLineEditBox.
package net.minecraft.client.gui.components;

public class MultiLineEditBox {
}
