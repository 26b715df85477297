package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.CodepointMap;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.network.chat.Style;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Swaps the baked glyphs of the coin codepoints for ones that ignore the hue of
 * the text colour and keep only its brightness.
 *
 * <p>The font set is reached through {@link Field}s and re-checked once a second.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class CoinGlyphs {

    /**
     * Private-use codepoints, so the swap only ever touches the coin glyphs and never ordinary
     * text.
     */
    private static final int[] CODEPOINTS = {0xE000, 0xE001};

    /** Stop swapping: a failed reflective pass is tried once, not every tick. */
    private static boolean broken;

    private static int clock;

    private CoinGlyphs() {
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END || broken) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Runs only once the font exists; the check every 20th tick is about once a second at the
        // normal 20 ticks per second. The clock advances only after the font is present.
        if (mc.f_91062_ == null || clock++ % 20 != 0) {
            return;
        }
        try {
            FontSet set = fontSet(mc.f_91062_);
            if (set == null) {
                return;
            }
            for (int code : CODEPOINTS) {
                swap(set, code);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Once set, no later tick tries again, so a reflective failure is logged once instead
            // of every second.
            broken = true;
            VelvaRix.LOGGER.warn("[VelvaRix] coin glyphs keep the text colour: {}", ex.toString());
        }
    }

    /** Finds the {@code FontSet} holder by its type rather than by field name. */
    @SuppressWarnings("unchecked")
    private static FontSet fontSet(Font font) throws IllegalAccessException {
        for (Field field : Font.class.getDeclaredFields()) {
            // The holder is matched by type, Function, because field names differ between
            // mappings. The first non-static Function field is taken as the lookup from font name
            // to font set.
            if (field.getType() != Function.class || java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object holder = field.get(font);
            if (holder instanceof Function<?, ?> f) {
                // Style.f_131100_ is passed so the default font's set is the one resolved.
                return ((Function<Object, FontSet>) f).apply(Style.f_131100_);
            }
        }
        return null;
    }

    private static void swap(FontSet set, int code) throws IllegalAccessException {
        BakedGlyph original = set.m_95078_(code);
        // The exact class check keeps the swap from copying fields out of a glyph subclass whose
        // layout it does not know. An Untinted glyph is skipped, so later passes leave it alone.
        if (original == null || original instanceof Untinted || original.getClass() != BakedGlyph.class) {
            // Not there, already swapped, or a subclass that is left alone.
            return;
        }

        // BakedGlyph keeps its UVs and cell bounds in eight floats; they are
        // copied in declaration order.
        GlyphRenderTypes types = null;
        List<Float> floats = new ArrayList<>();
        for (Field field : BakedGlyph.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            if (field.getType() == GlyphRenderTypes.class) {
                types = (GlyphRenderTypes) field.get(original);
            } else if (field.getType() == float.class) {
                // Floats are collected in getDeclaredFields order, which is taken to match the
                // constructor's parameter order.
                floats.add(field.getFloat(original));
            }
        }
        // Any other layout stops the swapping for good rather than building a glyph from misread
        // fields.
        if (types == null || floats.size() != 8) {
            broken = true;
            return;
        }

        BakedGlyph untinted = new Untinted(types,
                floats.get(0), floats.get(1), floats.get(2), floats.get(3),
                floats.get(4), floats.get(5), floats.get(6), floats.get(7));

        // Replaced in the font set's codepoint map.
        for (Field field : FontSet.class.getDeclaredFields()) {
            if (field.getType() == CodepointMap.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                CodepointMap<Object> map = (CodepointMap<Object>) field.get(set);
                // The glyph is replaced only in a map that still holds this exact original, so an
                // already replaced or rebuilt entry is left as it is.
                if (map != null && map.m_284412_(code) == original) {
                    map.m_284506_(code, untinted);
                    return;
                }
            }
        }
    }

    /**
     * Forwards everything and fixes exactly the colour: the text's brightness is
     * kept, its hue dropped.
     */
    private static final class Untinted extends BakedGlyph {
        Untinted(GlyphRenderTypes types, float u0, float u1, float v0, float v1,
                 float left, float right, float up, float down) {
            super(types, u0, u1, v0, v1, left, right, up, down);
        }

        @Override
        public void m_5626_(boolean italic, float x, float y, Matrix4f pose, VertexConsumer buffer,
                            float r, float g, float b, float a, int light) {
            // Brightness is the largest channel. For example, a colour of (0.9, 0.2, 0.1) becomes
            // grey at 0.9, and alpha is passed through unchanged.
            float brightness = Math.max(r, Math.max(g, b));
            super.m_5626_(italic, x, y, pose, buffer, brightness, brightness, brightness, a, light);
        }
    }
}
