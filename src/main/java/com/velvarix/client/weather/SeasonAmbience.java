package com.velvarix.client.weather;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.cinema.Cinema;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.weather.Season;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Small amounts of seasonal air around the player.
 *
 * <ul>
 *   <li><b>Autumn</b> - leaves from trees overhead. Only where there IS canopy.</li>
 *   <li><b>Winter</b> - flakes drifting down, with the odd different one.</li>
 *   <li><b>Spring</b> - petals drifting down. Sparse.</li>
 *   <li><b>Summer</b> - a faint shimmer rising off the block below. Sparse.</li>
 * </ul>
 *
 * <p>All of it is spawned around the player with {@code addParticle}, so it
 * exists only on the client.  Nothing here touches the world.</p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class SeasonAmbience {

    /** How far from the player particles can appear. */
    private static final int REACH = 16;
    /** Attempts per tick to place one. */
    private static final int TRIES = 6;

    /**
     * A private random source, so this ambience does not touch any shared random sequence.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private SeasonAmbience() { }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Nothing spawns while the game is paused.
        if (mc.f_91073_ == null || mc.f_91074_ == null || mc.m_91104_()) {
            return;
        }
        // No ambience during cinematics.
        if (Cinema.active()) {
            return;
        }
        // Players on minimal particles get none of this.
        if (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return;
        }
        if (VelvaRixConfig.lowDetail()) {
            return;
        }
        final ResourceKey<net.minecraft.world.level.Level> dimension = mc.f_91073_.m_46472_();
        if (!ours(dimension)) {
            return;
        }

        final Season season = Season.of(mc.f_91073_);
        final BlockPos eye = mc.f_91074_.m_20183_();

        // Up to TRIES positions per tick; failed placements are not retried, so the rate stays
        // bounded.
        for (int i = 0; i < TRIES; i++) {
            // nextInt(33) − 16 gives an offset of −16..16 on each horizontal axis.
            final int x = eye.m_123341_() + RANDOM.m_188503_(REACH * 2 + 1) - REACH;
            final int z = eye.m_123343_() + RANDOM.m_188503_(REACH * 2 + 1) - REACH;
            // Vertical offset runs from −2 to +7 around the player's block.
            final int y = eye.m_123342_() + RANDOM.m_188503_(10) - 2;
            final BlockPos at = new BlockPos(x, y, z);

            // Do not put a flake right next to your face.
            if (at.m_123331_(eye) < 9) {
                continue;
            }
            // Only in air blocks open to the sky. In autumn leaves dim the sky light, so the
            // sky test is skipped there and canopyAbove decides instead.
            if (mc.f_91073_.m_46859_(at) && (season == Season.AUTUMN || mc.f_91073_.m_45527_(at))) {
                spawn(mc, season, at);
            }
        }
    }

    private static boolean ours(final ResourceKey<net.minecraft.world.level.Level> dimension) {
        // The same three dimensions are checked in SeasonPalette; keep both lists in step.
        return dimension.equals(LocationManager.OCEAN)
                || dimension.equals(LocationManager.ISLANDS)
                || dimension.equals(SpawnZone.SPAWN);
    }

    private static void spawn(final Minecraft mc, final Season season, final BlockPos at) {
        // A random fraction within the block, so particles do not line up on the grid.
        final double x = at.m_123341_() + RANDOM.m_188500_();
        final double y = at.m_123342_() + RANDOM.m_188500_();
        final double z = at.m_123343_() + RANDOM.m_188500_();

        switch (season) {
            case AUTUMN -> {
                // Only under a canopy: falling leaves over bare sand look wrong.
                if (!canopyAbove(mc, at)) {
                    return;
                }
                mc.f_91073_.m_7106_(ParticleTypes.f_175832_, x, y, z, 0.0D, -0.02D, 0.0D);
            }

            // One in five flakes uses the other particle type.
            case WINTER -> {
                final ParticleOptions flake = RANDOM.m_188503_(5) == 0
                        ? ParticleTypes.f_175821_    // one in five
                        : ParticleTypes.f_123790_;
                // A little sideways drift - flakes do not fall in a straight line.
                mc.f_91073_.m_7106_(flake, x, y, z, (RANDOM.m_188500_() - 0.5D) * 0.02D,
                        -0.03D, (RANDOM.m_188500_() - 0.5D) * 0.02D);
            }

            case SPRING -> {
                // Only one in three tries spawns a petal.
                if (RANDOM.m_188503_(3) != 0) {   // sparse on purpose
                    return;
                }
                // Petals.
                mc.f_91073_.m_7106_(ParticleTypes.f_276452_, x, y, z, 0.0D, -0.01D, 0.0D);
            }

            case SUMMER -> {
                // Only one in four tries goes ahead before the block check below.
                if (RANDOM.m_188503_(4) != 0) {
                    return;
                }
                // Only rising off the one kind of block below.
                if (!mc.f_91073_.m_8055_(at.m_7495_()).m_60713_(Blocks.f_49990_)) {
                    return;
                }
                // Starts 0.1 above the block's floor and rises slowly.
                mc.f_91073_.m_7106_(ParticleTypes.f_123796_, x, at.m_123342_() + 0.1D, z,
                        0.0D, 0.012D, 0.0D);
            }
        }
    }

    /** Whether there are leaves within six blocks above. */
    private static boolean canopyAbove(final Minecraft mc, final BlockPos at) {
        // Checks the six blocks directly above the position, stopping at the first leaves block.
        for (int up = 1; up <= 6; up++) {
            if (mc.f_91073_.m_8055_(at.m_6630_(up)).m_204336_(BlockTags.f_13035_)) {
                return true;
            }
        }
        return false;
    }
}
