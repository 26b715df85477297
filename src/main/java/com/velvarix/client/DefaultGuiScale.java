/*
 * Runs during client setup, listening on the mod event bus, and queues its work with enqueueWork
 * so it runs after the parallel setup phase. It reads the GUI scale option and, when the value is
 * outside 2 to 3, writes SCALE, saves the options with m_92169_ and calls m_5741_ so the change
 * shows at once.
 */
package com.velvarix.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Sets the interface scale to {@link #SCALE} on client setup unless it is
 * already 2 or 3.
 */
@net.minecraftforge.api.distmarker.OnlyIn(net.minecraftforge.api.distmarker.Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DefaultGuiScale {

    public static final int SCALE = 3;

    private DefaultGuiScale() {}

    @SubscribeEvent
    public static void onClientSetup(net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            var mc = Minecraft.m_91087_();
            var options = mc.f_91066_;
            if (options == null) return;
            int current = options.m_231928_().m_231551_();
            // Any other value is replaced; for example, 1 or 4 both become 3.
            if (current >= 2 && current <= 3) return;
            options.m_231928_().m_231514_(SCALE);
            options.m_92169_();
            mc.m_5741_();
            com.velvarix.VelvaRix.LOGGER.info("[VelvaRix] interface scale set to {}", SCALE);
        });
    }
}
