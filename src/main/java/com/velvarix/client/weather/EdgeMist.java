package com.velvarix.client.weather;

import com.velvarix.net.s2c.S2CBounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mist at the edge of the play area sent by the server ({@link S2CBounds}):
 * from 80% of the radius out to 12 blocks past it, the fog closes in and
 * turns pale.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class EdgeMist {

    private EdgeMist() { }

    /**
     * Center and radius of the play area, as last sent by the server.
     */
    private static double cx, cz;
    private static double radius;
    /** Far fog distance at full mist. */
    private static final float NEAR_FAR = 20F;

    /** 0 inside, 1 at full mist. Smoothed per tick so entering the mist is a
     *  walk INTO weather, not a scripted flip. */
    private static float strength, strengthO;

    public static void accept(S2CBounds bounds) {
        cx = bounds.x;
        cz = bounds.z;
        radius = bounds.radius;
    }

    // --- driving state ---

    private static float target(Minecraft mc) {
        // A radius of 0 or less means no bounds are known, and no mist is drawn.
        if (mc.f_91074_ == null || radius <= 0) return 0F;
        double dx = mc.f_91074_.m_20185_() - cx;
        double dz = mc.f_91074_.m_20189_() - cz;
        double d = Math.sqrt(dx * dx + dz * dz);
        double start = radius * 0.8;          // mist starts at 80% of the radius
        double full  = radius + 12;           // full mist 12 blocks past the edge
        if (d <= start) return 0F;
        // With radius 100: start 80, full 112; at d = 96, t = 0.5 and the smoothstep gives 0.5.
        float t = (float) Mth.m_14008_((d - start) / (full - start), 0.0, 1.0);
        return t * t * (3F - 2F * t);         // smoothstep
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The previous value is kept before the update so rendering can interpolate between ticks.
        strengthO = strength;
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            strength = 0F;
            strengthO = 0F;
            // Leaving the world clears the bounds; a new world gets no mist until the server sends
            // bounds again.
            radius = 0;
            return;
        }
        // Steps at most 0.05 per tick, so going from 0 to full mist takes at least 20 ticks, about
        // one second.
        strength += Mth.m_14036_(target(mc) - strength, -0.05F, 0.05F);
    }

    public static float strength(float partialTick) {
        return Mth.m_14179_(partialTick, strengthO, strength);
    }

    // --- render ---

    /** Pull the fog in: the far distance goes down to {@link #NEAR_FAR} at
     *  full mist, the near distance to 0 for the sky and toward -2 for
     *  terrain. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        float s = strength((float) event.getPartialTick());
        // At near-zero strength the fog is left alone, and the event is not canceled.
        if (s <= 0.001F) return;
        // lava fog is left alone
        if (mc.f_91063_.m_109153_().m_167685_() == FogType.LAVA) return;

        float far = event.getFarPlaneDistance();
        // The far distance only shrinks: a view already closer than 20 is kept as is.
        float newFar = Mth.m_14179_(s, far, Math.min(far, NEAR_FAR));
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // sky fog: near and far both pulled in
            event.setNearPlaneDistance(0F);
            event.setFarPlaneDistance(Math.min(far, newFar));
        } else {
            // terrain fog: near eased toward -2, far pulled in
            event.setNearPlaneDistance(Mth.m_14179_(s, event.getNearPlaneDistance(), -2F));
            event.setFarPlaneDistance(newFar);
        }
        // cancel so these distances are used
        event.setCanceled(true);
    }

    /** Lift the fog colour toward a pale grey as the mist thickens, so the fog
     *  that eats the far hills reads as ONE background, not patches.
     *  Fog inside water, lava or powder snow is left alone. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        float s = strength((float) event.getPartialTick());
        if (s <= 0.001F || mc.f_91073_ == null) return;
        // Only open-air fog is recoloured: water, lava and powder snow keep their own colour.
        if (mc.f_91063_.m_109153_().m_167685_() != FogType.NONE) return;

        // a near-white mist, darker at night
        float light = mc.f_91073_.m_104805_((float) event.getPartialTick());
        // The light level sets the brightness: 0.18 at night, 0.8 at full day.
        float day = Mth.m_14179_(light, 0.18F, 0.8F);
        // At most 80% of the way to grey, so some of the original fog colour always stays.
        float k = s * 0.8F;
        event.setRed(Mth.m_14179_(k, event.getRed(), day * 0.92F));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), day * 0.98F));
        // Blue sits slightly above red, giving a cool white; 0.8 × 1.04 is about 0.83.
        event.setBlue(Mth.m_14179_(k, event.getBlue(), day * 1.04F));
    }
}
