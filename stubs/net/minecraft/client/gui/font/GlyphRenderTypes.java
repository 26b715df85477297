// Stand-in for the host: the render types a glyph draws with.
package net.minecraft.client.gui.font;

import net.minecraft.client.renderer.RenderType;

public record GlyphRenderTypes(RenderType normal, RenderType seeThrough, RenderType polygonOffset) {
}
