// Stand-in for the host: net.minecraft.client.gui.components.AbstractSliderButton.
package net.minecraft.client.gui.components;

public class AbstractSliderButton {
}
