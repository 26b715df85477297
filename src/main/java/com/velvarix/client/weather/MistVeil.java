package com.velvarix.client.weather;

import com.velvarix.client.Shaders;
import com.velvarix.client.render.Vignette;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.tags.FluidTags;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * A screen-wide cool grey wash while there is mist.
 *
 * <p>Strength follows the weather mist and the edge mist, whichever is
 * stronger.  Only drawn while a shader pack is in use, and not with the eyes
 * under water.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MistVeil implements IGuiOverlay {

    public static final MistVeil INSTANCE = new MistVeil();

    private MistVeil() { }

    @Override
    public void render(final ForgeGui gui,
                       final GuiGraphics g,
                       final float partialTick,
                       final int width,
                       final int height) {
        final Minecraft mc = Minecraft.m_91087_();
        // No overlay without a player, and none while the GUI is hidden.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        // Only drawn while a shader pack is in use.
        if (!Shaders.packInUse()) {
            return;
        }

        // No wash while the player's eyes are in water.
        if (mc.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return;
        }

        final float weather = GroundMist.strength(partialTick);
        final float edge = EdgeMist.strength(partialTick);

        // Whichever of the weather mist and the edge mist is stronger.
        final float k = Math.max(weather * 0.55f, edge * 0.75f);
        // Below 0.02 the alpha would round to about 3 or less, so the draw is skipped.
        if (k < 0.02F) {
            return;
        }

        // A faint cool grey over everything.
        g.m_280509_(0, 0, width, height, Math.round(150.0F * k) << 24 | 0xC9D2D8);

        // And a pale ring in from the edges.
        final int reach = Math.min(width, height) / 2;
        // The ring's alpha uses the same k but is capped lower, at 70 × k.
        Vignette.ring(g, width, height, reach, Math.round(70.0F * k), 0xD8DEE2);
    }
}
