// Stand-in for the host: net.minecraft.client.gui.screens.ConfirmLinkScreen.
package net.minecraft.client.gui.screens;

public class ConfirmLinkScreen {
}
