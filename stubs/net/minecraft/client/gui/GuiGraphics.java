// Stand-in for the host: the 2D draw context; draws nothing, keeps its pose stack and scissor stack.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

/**
 * Renders nothing: fills, text, textures, items and tooltips are empty, and text calls only return
 * the end x. The stored color and scissors are never applied.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource buffers;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final float[] color = {1f, 1f, 1f, 1f};

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        this.minecraft = minecraft;
        this.buffers = buffers;
    }

    public PoseStack m_280168_() { return pose; }
    public MultiBufferSource.BufferSource m_280091_() { return buffers; }
    public int m_280182_() { return minecraft.m_91268_().m_85445_(); }
    public int m_280206_() { return minecraft.m_91268_().m_85446_(); }
    public void m_280262_() {}
    /**
     * Runs the drawing without flushing the buffers around it.
     */
    public void m_286007_(Runnable drawing) { drawing.run(); }

    public void m_280246_(float r, float g, float b, float a) { color[0] = r; color[1] = g; color[2] = b; color[3] = a; }

    /**
     * Stores the rectangle as given, where the game intersects it with the enclosing scissor.
     */
    public void m_280588_(int x0, int y0, int x1, int y1) { scissors.push(new int[]{x0, y0, x1, y1}); }
    /**
     * Popping an empty stack does nothing here, where the game throws.
     */
    public void m_280618_() { if (!scissors.isEmpty()) scissors.pop(); }
    public void m_280509_(int x0, int y0, int x1, int y1, int color) {}
    public void m_285795_(RenderType type, int x0, int y0, int x1, int y1, int z, int color) {}
    public void m_280024_(int x0, int y0, int x1, int y1, int from, int to) {}
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return text == null ? 0 : x + font.m_92895_(text) + (shadow ? 1 : 0);
    }
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return x + font.m_92852_(text) + (shadow ? 1 : 0);
    }
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return x + font.m_92724_(text) + (shadow ? 1 : 0);
    }
    public void m_280137_(Font font, String text, int x, int y, int color) {}
    public void m_280653_(Font font, Component text, int x, int y, int color) {}
    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int color) {}
    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {}
    public void m_280398_(ResourceLocation texture, int x, int y, int z, float u, float v, int w, int h, int texW, int texH) {}
    public void m_280411_(ResourceLocation texture, int x, int y, int w, int h, float u, float v, int uw, int vh, int texW, int texH) {}
    public void m_280159_(int x, int y, int z, int w, int h, TextureAtlasSprite sprite) {}

    public void m_280480_(ItemStack stack, int x, int y) {}
    public void m_280638_(LivingEntity entity, ItemStack stack, int x, int y, int seed) {}
    public void m_280370_(Font font, ItemStack stack, int x, int y) {}

    public void m_280153_(Font font, ItemStack stack, int x, int y) {}
    public void m_280557_(Font font, Component text, int x, int y) {}
    public void m_280666_(Font font, List<Component> lines, int x, int y) {}
    public void m_280677_(Font font, List<Component> lines, Optional<TooltipComponent> image, int x, int y) {}
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int x, int y) {}
}
