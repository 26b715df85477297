// Stand-in for the host: net.minecraft.client.gui.font.glyphs.BakedGlyph.
package net.minecraft.client.gui.font.glyphs;

public class BakedGlyph {
}
