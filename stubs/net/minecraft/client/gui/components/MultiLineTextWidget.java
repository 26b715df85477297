// Stand-in for the host: net.minecraft.client.gui.components.MultiLineTextWidget.
package net.minecraft.client.gui.components;

public class MultiLineTextWidget {
}
