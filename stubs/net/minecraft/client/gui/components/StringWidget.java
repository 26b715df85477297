// Stand-in for the host: net.minecraft.client.gui.components.StringWidget.
package net.minecraft.client.gui.components;

public class StringWidget {
}
