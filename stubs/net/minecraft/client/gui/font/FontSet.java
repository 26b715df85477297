// Stand-in for the host: net.minecraft.client.gui.font.FontSet.
package net.minecraft.client.gui.font;

public class FontSet {
}
