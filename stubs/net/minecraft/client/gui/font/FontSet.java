// Stand-in for the host: the glyphs of one font, by codepoint (none are baked without a texture atlas).
package net.minecraft.client.gui.font;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.resources.ResourceLocation;

public class FontSet implements AutoCloseable {
    private final ResourceLocation name;
    private final CodepointMap<BakedGlyph> glyphs = new CodepointMap<>();

    public FontSet(ResourceLocation name) { this.name = name; }

    /**
     * Null for every codepoint; the real set falls back to its missing glyph.
     */
    public BakedGlyph m_95078_(int codepoint) { return glyphs.m_284412_(codepoint); }
    @Override public void close() { glyphs.clear(); }
}
