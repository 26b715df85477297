// Stand-in for the host: net.minecraft.client.gui.screens.SkinCustomizationScreen.
package net.minecraft.client.gui.screens;

public class SkinCustomizationScreen {
}
