/*
 * At the end of each client tick, spawns occasional particles around other players whose
 * ClientAppearances entry wears the keeper wings or the mooring knot. The particles go only into
 * the local client level and are not sent anywhere. Ticks are skipped when there is no level, when
 * mc.m_91104_() is true, in low-detail config, or when the particle setting is minimal.
 */
package com.velvarix.client;

import com.velvarix.VelvaRixConfig;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.CosmeticSlot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Худая частица на каждого одетого игрока только для себя - без рассылки по сети.
 *
 * <p>Не рисуется при низкой детализации и при минимальных частицах в настройках игры.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CosmeticAuras {

    private CosmeticAuras() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        if (VelvaRixConfig.lowDetail()) {
            return;
        }
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return;
        }
        for (Player player : mc.f_91073_.m_6907_()) {
            if (player.m_20145_() || player.m_5833_() || player == mc.f_91074_) {
                continue;
            }
            Appearance appearance = ClientAppearances.get(player.m_20148_());
            if (appearance == null) {
                continue;
            }
            // Ближе 2.5 блоков к камере частиц не рисуем
            if (player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 2.5D * 2.5D) {
                // This compares squared distances against 2.5 squared, which avoids taking a
                // square root.
                continue;
            }
            // Gives each player a 40-tick cycle offset by m_19879_() times 7, so players with the
            // same f_19797_ emit on different ticks.
            int seed = (player.f_19797_ + player.m_19879_() * 7) % 40;
            // Крылья: редкая частица сзади
            if ("keeper_wings".equals(appearance.worn(CosmeticSlot.WINGS)) && seed % 20 == 0) {
                // seed % 20 == 0 holds at seeds 0 and 20, so the wings emit twice per 40-tick
                // cycle. Scaling the facing direction by -1.35 puts the particle behind the body,
                // shifted sideways by up to 0.175 along the perpendicular. Its velocity then
                // drifts it further back.
                Vec3 back = Vec3.m_82498_(0.0F, player.f_20883_).m_82490_(-1.35D);
                double across = (Math.random() - 0.5D) * 0.35D;
                Vec3 side = Vec3.m_82498_(0.0F, player.f_20883_ + 90.0F).m_82490_(across);
                mc.f_91073_.m_7106_(ParticleTypes.f_175828_,
                        player.m_20185_() + back.f_82479_ + side.f_82479_,
                        player.m_20186_() + 1.0D + Math.random() * 0.35D,
                        player.m_20189_() + back.f_82481_ + side.f_82481_,
                        back.f_82479_ * 0.02D, -0.01D, back.f_82481_ * 0.02D);
            }
            // Узел носят на лбу: тонкая искра спереди, не облако за спиной
            if ("mooring_knot".equals(appearance.worn(CosmeticSlot.HAT)) && seed == 0) {
                // Only seed 0 matches, so the knot sparks once per 40 ticks, 0.32 blocks ahead
                // along the f_20885_ facing.
                Vec3 front = Vec3.m_82498_(0.0F, player.f_20885_).m_82490_(0.32D);
                mc.f_91073_.m_7106_(ParticleTypes.f_123810_,
                        player.m_20185_() + front.f_82479_,
                        player.m_20188_() + 0.42D,
                        player.m_20189_() + front.f_82481_,
                        0.0D, 0.004D, 0.0D);
            }
        }
    }
}
