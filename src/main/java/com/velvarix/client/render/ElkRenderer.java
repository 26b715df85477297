package com.velvarix.client.render;

import com.velvarix.location.KindSheep;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders kind sheep from the {@code elk} rig in place of the vanilla sheep model.
 *
 * <p>The animals are still {@link Sheep}s; only the client draws them differently.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ElkRenderer {

    /** Height the rig is drawn at. */
    private static final float HEIGHT = 1.95F;

    private ElkRenderer() {}

    @SubscribeEvent
    public static void onRender(RenderLivingEvent.Pre<?, ?> event) {
        if (!(event.getEntity() instanceof Sheep sheep)) return;
        if (!KindSheep.isKind(sheep)) return;
        Rig rig = Rig.get("elk");
        if (rig == null) return;

        // Within eight blocks, slew the head toward the local player by at most four degrees
        // per frame rather than snapping it round.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // m_20280_ is squared distance, so 64 is eight blocks.
        if (player != null && player.m_20280_(sheep) < 64.0) {
            double dx = player.m_20185_() - sheep.m_20185_();
            double dz = player.m_20189_() - sheep.m_20189_();
            // atan2 gives the angle from +X; taking off 90 degrees turns that into the yaw
            // convention.
            float want = (float)(Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
            // Wrapped to -180..180 so the head turns the short way round.
            float turn = Mth.m_14177_(want - sheep.f_20885_);
            // The previous yaw is set to the current one first, so the head doesn't swing back
            // when interpolated.
            sheep.f_20886_ = sheep.f_20885_;
            sheep.f_20885_ += Mth.m_14036_(turn, -4.0F, 4.0F);
        }

        // Draw the rig ourselves, then cancel vanilla's draw of the sheep.
        RigDraw.draw(sheep, rig, null, HEIGHT, event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight(), -1);
        // Cancelled after drawing, so vanilla's sheep is never drawn over the rig.
        event.setCanceled(true);
    }
}
