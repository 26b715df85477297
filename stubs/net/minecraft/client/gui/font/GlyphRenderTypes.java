// Stand-in for the host: net.minecraft.client.gui.font.GlyphRenderTypes.
package net.minecraft.client.gui.font;

public class GlyphRenderTypes {
}
