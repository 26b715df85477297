// Stand-in for the host: net.minecraft.client.gui.screens.ReceivingLevelScreen.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen {
}
