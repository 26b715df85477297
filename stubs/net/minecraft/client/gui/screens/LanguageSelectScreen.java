// Stand-in for the host: net.minecraft.client.gui.screens.LanguageSelectScreen.
package net.minecraft.client.gui.screens;

public class LanguageSelectScreen {
}
