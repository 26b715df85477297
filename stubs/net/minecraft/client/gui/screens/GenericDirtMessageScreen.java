// Stand-in for the host: net.minecraft.client.gui.screens.GenericDirtMessageScreen.
package net.minecraft.client.gui.screens;

public class GenericDirtMessageScreen {
}
