/*
 * Loads the map grading shader when the client's shader registration event fires and keeps it in a
 * static field that grade() returns. The field is filled through the callback given to
 * registerShader. If building the ShaderInstance throws IOException, a warning is logged and the
 * field is cleared to null, so callers of grade() must handle null.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the map's grading shader.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MapShaders {

    private static ShaderInstance grade;

    private MapShaders() {
    }

    /** the grading shader, or {@code null} before it is registered or if it failed to load. */
    public static ShaderInstance grade() {
        return grade;
    }

    @SubscribeEvent
    public static void onRegister(final RegisterShadersEvent event) {
        try {
            // The new instance reaches the field only through this callback, not by direct
            // assignment.
            event.registerShader(
                    new ShaderInstance(event.getResourceProvider(), new ResourceLocation("velvarix", "map_grade"),
                            DefaultVertexFormat.f_85817_),
                    shader -> grade = shader);
        } catch (final IOException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] the map shader could not be loaded; the map is drawn plain", e);
            // Clears any shader kept from an earlier registration, so a failed reload can't leave
            // a stale one behind.
            grade = null;
        }
    }
}
