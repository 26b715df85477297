package com.velvarix.client.weather;

import com.velvarix.weather.WeatherType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Weather mist.
 *
 * <p>Pulls the world's own fog in toward {@link #THICK_FAR} blocks and tints it
 * toward a cool sea-fog grey, scaled by the current weather.  The strength
 * eases in and out over several seconds rather than snapping.</p>
 *
 * <p>Skipped while the camera is inside a fluid, where vanilla fog applies.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class GroundMist {

    /** Far plane at full mist, in blocks. */
    private static final float THICK_FAR = 22.0F;

    /** Eased strength, 0 = clear, 1 = full fog. */
    private static float strength;
    /**
     * Value of strength at the previous tick, so rendering can interpolate between the two ticks.
     */
    private static float strengthO;

    private GroundMist() { }

    /** The mist strength wanted for the current weather, 0..1. */
    private static float target(Minecraft mc) {
        if (mc.f_91073_ == null) {
            return 0.0F;
        }
        // Weather types not listed here give no mist at all.
        return switch (WeatherType.of(mc.f_91073_)) {
            case FOG -> 1.0F;           // Full sea fog.
            case RAIN -> 0.25F;         // A light haze in rain.
            case STORM, THUNDERSTORM -> 0.35F;    // A little more in storms.
            case HURRICANE -> 0.5F;
            default -> 0.0F;
        };
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Saved before any early return, so strength(partialTick) always blends between the last
        // two tick values.
        strengthO = strength;

        // With no level or player, both values drop straight to zero, so the mist never eases out
        // of a previous world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            strength = 0.0F;
            strengthO = 0.0F;
            return;
        }

        // Moves at most 0.008 per tick, so a full change takes about six seconds.
        final float want = target(mc);
        // The clamp caps each step at 0.008, which is where the six-second figure comes from: 1 /
        // 0.008 = 125 ticks, or about 6.25 s at 20 ticks per second.
        strength += Mth.m_14036_(want - strength, -0.008F, 0.008F);
    }

    /**
     * Smoothed strength between ticks.
     */
    public static float strength(float partialTick) {
        // Lerps from strengthO to strength by partialTick; 0 gives the previous tick's value and 1
        // gives the current one.
        return Mth.m_14179_(partialTick, strengthO, strength);
    }

    /**
     * True while the camera is inside a fluid, where the vanilla fog is left alone.
     */
    private static boolean clearView(Minecraft mc) {
        // This returns true whenever the camera's fog type is anything but NONE, so the mist steps
        // aside for vanilla fog.
        return mc.f_91063_.m_109153_().m_167685_() != FogType.NONE;
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        final Minecraft mc = Minecraft.m_91087_();
        final float s = strength((float)event.getPartialTick());
        // Below 0.001 the mist is treated as off, so the vanilla fog is left as it is.
        if (s <= 0.001F || clearView(mc)) {
            return;
        }
        final float far = event.getFarPlaneDistance();
        // Math.min keeps a short vanilla far plane as it is. With far = 96 and s = 0.5, newFar =
        // 59.
        final float newFar = Mth.m_14179_(s, far, Math.min(far, THICK_FAR));
        if (event.getMode() == FogRenderer.FogMode.FOG_SKY) {
            // The sky is pulled in to the eased far plane too, so it does not
            // stay clear while the ground has gone grey.
            event.setNearPlaneDistance(0.0F);
            event.setFarPlaneDistance(Math.min(far, newFar));
        } else {
            // A negative near plane at full strength makes the fog start already thick at the
            // camera.
            event.setNearPlaneDistance(Mth.m_14179_(s, event.getNearPlaneDistance(), -4.0F));
            event.setFarPlaneDistance(newFar);
        }
        // Cancelling is what makes the new plane distances take effect over the vanilla ones.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        final Minecraft mc = Minecraft.m_91087_();
        final float s = strength((float)event.getPartialTick());
        // The level is checked too because the sky-light query below needs it.
        if (s <= 0.001F || clearView(mc) || mc.f_91073_ == null) {
            return;
        }
        // Sea fog is grey and slightly cool, lighter by day than at night.
        final float light = mc.f_91073_.m_104805_((float)event.getPartialTick());
        // Grey runs from 0.16 at full dark to 0.74 at full light.
        final float grey = Mth.m_14179_(light, 0.16F, 0.74F);

        // Even at full strength the fog colour only moves 75% of the way to grey, so some of the
        // world's own colour stays.
        final float k = s * 0.75F;
        event.setRed(Mth.m_14179_(k, event.getRed(), grey * 0.98F));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), grey * 1.00F));
        // The slight blue bias (1.04 against 0.98 for red) gives the cool cast.
        event.setBlue(Mth.m_14179_(k, event.getBlue(), grey * 1.04F));
    }
}
