// Stand-in for the host: net.minecraft.client.gui.screens.AccessibilityOptionsScreen.
package net.minecraft.client.gui.screens;

public class AccessibilityOptionsScreen {
}
