/*
 * Runs once during client setup and unbinds every key mapping whose name starts with PREFIX, plus
 * the f_92055_ mapping, by setting each to InputConstants.f_84822_. A marker file in the config
 * directory is written before any unbinding, so later launches skip everything. The freed names
 * are collected for the log. When at least one binding changed, KeyMapping.m_90854_ and the
 * options' m_92169_ are called.
 */
package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Unbinds Oculus's key bindings, and one vanilla binding, a single time; a marker file in the config directory
 * keeps it from happening again.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShaderKeys {
    /**
     * Name prefix identifying the Oculus bindings.
     */
    private static final String PREFIX = "iris.keybind.";

    private ShaderKeys() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the body until after the parallel setup phase, where the options and
        // key mappings can be touched.
        event.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            // Returns before the marker is written, so a launch without options tries again next
            // time.
            if (mc.f_91066_ == null || mc.f_91066_.f_92059_ == null) return;

            Path marker = FMLPaths.CONFIGDIR.get().resolve("velvarix-shaderkeys.txt");
            if (Files.exists(marker)) return;
            try {
                // Written before unbinding, so even if unbinding fails midway it is not repeated
                // on the next launch.
                Files.writeString(marker, "VelvaRix freed the shader keys once.\n");
            } catch (Exception ignored) {
                // The worst a missing marker costs is one re-scan on the next launch.
            }

            List<String> freed = new ArrayList<>();
            for (KeyMapping shader : mc.f_91066_.f_92059_) {
                // Only mappings that start with PREFIX and fail the m_90862_ check are changed;
                // each is logged as its name followed by its current key in parentheses.
                if (shader.m_90860_().startsWith(PREFIX) && !shader.m_90862_()) {
                    freed.add(shader.m_90860_() + " (" + shader.getKey().m_84874_() + ")");
                    shader.m_90848_(InputConstants.f_84822_);
                }
            }
            // One vanilla binding is freed as well.
            KeyMapping vanillaKey = mc.f_91066_.f_92055_;
            if (!vanillaKey.m_90862_()) {
                freed.add(vanillaKey.m_90860_());
                vanillaKey.m_90848_(InputConstants.f_84822_);
            }
            // With nothing changed, the refresh and the log line are skipped.
            if (freed.isEmpty()) return;

            // m_90854_ is called before the options' m_92169_, so both see the reassigned keys.
            KeyMapping.m_90854_();
            mc.f_91066_.m_92169_();
            VelvaRix.LOGGER.info("[VelvaRix] shader keys unbound: {}", freed);
        });
    }
}
