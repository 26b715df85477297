/*
 * Spawns cosmetic trail particles behind players on the client. At the end of each tick,
 * onClientTick filters the level's players and measures how far each moved horizontally since the
 * previous tick. It then calls spawn for those who moved enough and whose appearance has a TRAIL
 * cosmetic. spawn picks a scattered point behind the player and one or two particle kinds from the
 * trail id, and routes them through add. LAST is the only state that lasts between ticks.
 */
package com.velvarix.client;

import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.CosmeticSlot;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Cosmetic trail effects. Every tick we sample each visible player's
 * position; if they have a trail worn and they moved enough, we spawn a
 * small burst at their feet. Pure client-side.
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class TrailEffects {
    private TrailEffects() {}

    /**
     * Each player's x and z from the previous processed tick. Entries are dropped only when the
     * whole map is cleared.
     */
    private static final Map<UUID, double[]> LAST = new HashMap<>();
    /**
     * Used only as REACH * REACH (2304), so the check compares against a squared distance and
     * needs no square root.
     */
    private static final double REACH = 48;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only the END phase means each tick is processed once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || mc.m_91104_() || mc.f_91074_ == null) {
            // Clearing here stops stale positions from producing one large jump when a level comes
            // back.
            LAST.clear();
            return;
        }
        // LAST is not updated while particles are MINIMAL, so the first delta after switching back
        // covers the whole gap.
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) return;

        for (Player player : level.m_6907_()) {
            if (player.m_20145_() || player.m_5833_() || player.m_20159_()
                    || player.m_20280_(mc.f_91074_) > REACH * REACH) continue;
            Appearance look = ClientAppearances.get(player.m_20148_());
            String trail = look == null ? null : look.worn(CosmeticSlot.TRAIL);
            if (trail == null) continue;

            // Seeding with the current position makes a new player's first delta zero, so nothing
            // spawns on the tick they are first seen.
            double[] last = LAST.computeIfAbsent(player.m_20148_(),
                    uuid -> new double[]{player.m_20185_(), player.m_20189_()});
            double dx = player.m_20185_() - last[0], dz = player.m_20189_() - last[1];
            last[0] = player.m_20185_();
            last[1] = player.m_20189_();
            double moved = dx * dx + dz * dz;
            // 0.0025 is 0.05 squared, so a move of under 0.05 blocks in a tick spawns nothing.
            if (moved < 0.0025) continue; // standing still leaves nothing
            // Faster movement leaves a busier trail.
            int every = moved > 0.05 ? 2 : 3;
            // The two counters are summed before the modulo, so players with different values emit
            // on different ticks rather than all together.
            if ((player.f_19797_ + player.m_19879_()) % every != 0) continue;

            boolean own = player == mc.f_91074_
                    && mc.f_91066_.m_92176_().m_90612_();
            spawn(level, player, trail, own);
        }
    }

    private static void spawn(ClientLevel level, Player player, String trail, boolean own) {
        RandomSource random = level.f_46441_;
        // Behind and slightly under the player, scattered so it reads as a trail.
        double back = own ? 0.10 : 0.35;
        // At yaw 0 the offset is 0 in x and minus back in z. At 90 degrees it becomes plus back in
        // x.
        double yaw = Math.toRadians(player.f_20883_);
        // The random term scatters x and z by up to ±0.15 blocks.
        double x = player.m_20185_() + Math.sin(yaw) * back + (random.m_188500_() - 0.5) * 0.3;
        double z = player.m_20189_() - Math.cos(yaw) * back + (random.m_188500_() - 0.5) * 0.3;
        double y = player.m_20186_() + 0.08 + random.m_188500_() * 0.12;
        double up = 0.01 + random.m_188500_() * 0.015;

        switch (trail) {
            case "trail_bubbles" -> add(level, ParticleTypes.f_123772_, x, y + 0.1, z,
                    0, 0.02, 0);
            case "trail_snow" -> add(level, ParticleTypes.f_175821_, x, y + 0.1, z,
                    0, up, 0);
            case "trail_flame" -> add(level, ParticleTypes.f_175834_, x, y, z,
                    0, up, 0);
            case "trail_hearts" -> {
                // About one tick in three shows a heart, which keeps this trail sparse.
                if (random.m_188503_(3) == 0)
                    add(level, ParticleTypes.f_123750_, x, y + 0.3, z, 0, 0, 0);
            }
            case "trail_stars" -> {
                add(level, ParticleTypes.f_123810_, x, y + 0.05, z, 0, up * 0.6, 0);
                if (random.m_188503_(3) == 0)
                    add(level, ParticleTypes.f_175830_, x, y + 0.2, z, 0, 0, 0);
            }
            case "trail_notes" -> add(level, ParticleTypes.f_123758_, x, y + 0.3, z,
                    random.m_188503_(24) / 24.0, 0, 0);
            case "trail_souls" -> add(level, ParticleTypes.f_123745_, x, y, z,
                    0, up, 0);
            case "trail_glow" -> add(level, ParticleTypes.f_175827_, x, y + 0.15, z,
                    0, up, 0);
            case "trail_petals" -> add(level, ParticleTypes.f_276452_, x, y + 0.4, z, 0, 0, 0);
            case "trail_aurora" -> {
                // Hue cycles with the player's age so each trail is its own rainbow.
                float hue = (player.f_19797_ % 90) / 90f;
                int rgb = Color.HSBtoRGB(hue, 0.7f, 1f);
                Vector3f colour = new Vector3f(
                        ((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
                add(level, new DustParticleOptions(colour, 0.9f), x, y + 0.05, z, 0, 0, 0);
                if (random.m_188503_(4) == 0)
                    add(level, ParticleTypes.f_123810_, x, y + 0.1, z, 0, up, 0);
            }
            // A trail id not listed here spawns nothing.
            default -> {}
        }
    }

    private static void add(ClientLevel level, ParticleOptions type,
                            double x, double y, double z, double dx, double dy, double dz) {
        // Every particle goes through this single call into the level.
        level.m_7106_(type, x, y, z, dx, dy, dz);
    }
}
