// Stand-in for the host: net.minecraft.client.GuiMessageTag.
package net.minecraft.client;

public class GuiMessageTag {
}
