// Stand-in for the host: net.minecraft.client.gui.screens.social.SocialInteractionsScreen.
package net.minecraft.client.gui.screens.social;

public class SocialInteractionsScreen {
}
