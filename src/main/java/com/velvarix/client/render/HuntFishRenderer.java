/*
 * Draws a fish at each hunt spot the player has not yet found, but only in the spawn dimension and
 * within 48 blocks of the camera. In the after-particles stage it takes the spots from
 * `ClientHunt` and skips any index marked found in `ClientProgress`. It picks a stack per index
 * with `fishFor` and hands each one to `draw`, which bobs, spins and rocks it at full brightness.
 * The buffer is flushed once per frame, after the loop.
 */
package com.velvarix.client.render;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.client.ClientHunt;
import com.velvarix.client.ClientProgress;
import com.velvarix.data.VelvaRixData;
import com.velvarix.fish.FishStack;
import com.velvarix.location.SpawnZone;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Draws the not-yet-found fish of the spawn hunt, spinning and bobbing at
 * their spots.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class HuntFishRenderer {

    private static final double RANGE = 48.0;
    /** Ticks for a full turn — the slow, showcase spin. */
    private static final float SPIN_TICKS = 90.0F;

    /** Drawn when no species has a detailed model. */
    private static final ItemStack FALLBACK = new ItemStack(Items.f_42528_);
    /**
     * Filled lazily. While no species has a detailed model it stays empty, so each call rebuilds
     * the list and returns `FALLBACK`.
     */
    private static List<ItemStack> ours = List.of();

    /** The fish shown at the {@code index}-th hunt spot. */
    private static ItemStack fishFor(int index) {
        if (ours.isEmpty()) {
            List<ItemStack> built = new ArrayList<>();
            // Sorting by id keeps each spot index on the same species as long as the set of
            // detailed species does not change.
            VelvaRixData.allSpecies().stream()
                    .filter(s -> FishModel.detailed(s.id().toString()) != null)
                    .sorted(Comparator.comparing(s -> s.id().toString()))
                    .forEach(s -> built.add(FishStack.create(s, s.averageWeight(), 50, 0, "", null)));
            if (built.isEmpty()) return FALLBACK;
            ours = List.copyOf(built);
        }
        // Multiplying by 37 spreads neighbouring spots apart. With 5 species, indices 0, 1 and 2
        // map to slots 0, 2 and 4.
        return ours.get(Math.floorMod(index * 37, ours.size())); // scatter species
    }

    private HuntFishRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        List<BlockPos> spots = ClientHunt.spots();
        if (spots.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91066_.f_92062_) return;
        if (!mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) return;

        PlayerProgress progress = ClientProgress.get();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Wrapping the world time at 100000 keeps the float small enough for a smooth sine; the
        // partial tick fills in between ticks.
        float time = (mc.f_91073_.m_46467_() % 100000L) + event.getPartialTick();

        for (int i = 0; i < spots.size(); i++) {
            // Found flags are keyed by the spot's position in the list, so the spot order must
            // match the progress data.
            if (progress.hasFound(i)) continue; // already found
            BlockPos p = spots.get(i);
            // Adding 0.5 centres the fish in its block.
            double dx = p.m_123341_() + 0.5 - cam.f_82479_, dy = p.m_123342_() + 0.5 - cam.f_82480_, dz = p.m_123343_() + 0.5 - cam.f_82481_;
            if (dx * dx + dy * dy + dz * dz > RANGE * RANGE) continue;
            // Offsetting each spot's clock by i×17 keeps the spots from bobbing in step.
            draw(mc, buffers, pose, fishFor(i), dx, dy, dz, time + i * 17f);
        }
        buffers.m_109911_();
    }

    private static void draw(Minecraft mc, MultiBufferSource buffers, PoseStack pose,
           ItemStack book, double dx, double dy, double dz, float t) {
        pose.m_85836_();
        // Bob up and down in a slow sine.
        pose.m_85837_(dx, dy + Mth.m_14031_(t * 0.06F) * 0.09, dz);
        // At 4 degrees per tick, one full turn takes 90 ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_(t * 4.0F));                          // the showcase turn
        pose.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(t * 0.045F) * 12.0F));  // and a rocking tilt
        pose.m_85841_(0.72f, 0.72f, 0.72f);
        // Drawn full-bright, so the fish stays visible whatever the light level at the spot.
        mc.m_91291_().m_269128_(book, ItemDisplayContext.GROUND,
                15728880, OverlayTexture.f_118083_,
                pose, buffers, mc.f_91073_, 0);
        pose.m_85849_();
    }
}
