package com.velvarix.client;

import com.velvarix.item.DiveSuit;

import net.minecraft.client.Minecraft;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The underwater fog, adjusted by the diving suit.
 *
 * <p>Under water the fog colour lightens with the suit's vision, and the fog
 * distance follows the suit's vision, scaled by how many of its pieces are
 * worn. Creative and spectator players are left alone.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DiveFog {

    private DiveFog() {}

    /** Suit vision at which the fog colour is fully lightened. */
    private static final float MAX = 22.0f;

    /** The distance on screen, eased towards the target. */
    private static float shown = -1f;

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()
                || !mc.f_91074_.m_204029_(FluidTags.f_13131_)) {
            return;
        }
        DiveSuit.Worn worn = DiveSuit.worn(mc.f_91074_);
        // k runs from 0 without a suit to 1 at MAX vision; the colour lightens with it
        float k = worn.suit() == null ? 0f
                : Math.min(1f, worn.suit().vision() / MAX);
        event.setRed(0.02f + 0.04f * k);
        event.setGreen(0.07f + 0.13f * k);
        event.setBlue(0.08f + 0.18f * k);
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (event.getType() != FogType.WATER) {
            shown = -1f;
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91074_.m_7500_() || mc.f_91074_.m_5833_()) return;

        DiveSuit.Worn worn = DiveSuit.worn(mc.f_91074_);
        // Without a suit the view is 2.5 blocks. With one, a single piece gives 75% of the suit's
        // vision and the full set 100%; for example, 2 of 4 parts at vision 20 gives 20 × 0.875 =
        // 17.5.
        float want = worn.suit() == null ? 2.5f
                : worn.suit().vision()
                * (0.75f + 0.25f * Math.min(1f, (float) worn.pieces() / worn.suit().parts()));

        // Ease towards the target instead of jumping
        shown = shown < 0 ? want : shown + (want - shown) * 0.05f;
        // Never pushes the fog beyond the vanilla far plane.
        float far = Math.min(event.getFarPlaneDistance(), shown);
        event.setNearPlaneDistance(-far * 0.15f);
        event.setFarPlaneDistance(far);
        // Cancelling the event applies these distances in place of the vanilla ones.
        event.setCanceled(true);
    }
}
