// Stand-in for the host: net.minecraft.client.gui.screens.advancements.AdvancementsScreen.
package net.minecraft.client.gui.screens.advancements;

public class AdvancementsScreen {
}
