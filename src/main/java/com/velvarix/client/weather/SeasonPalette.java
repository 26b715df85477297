package com.velvarix.client.weather;

import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.velvarix.weather.Season;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.GrassColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shifts the colour of the grass, leaves, and pines with the season.
 *
 * <p>Implemented as {@link BlockColor} handlers, which hook into vanilla's own
 * biome-tint pipeline: the tint {@code int} itself is nudged instead of an
 * image being laid over the world.</p>
 *
 * <p>Only our own dimensions get the shift; elsewhere the base tint is kept.</p>
 */
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SeasonPalette {

    /** Days a season change takes to come through. */
    private static final float BLEND_DAYS = 3.0F;

    private SeasonPalette() { }

    @SubscribeEvent
    public static void onColours(final RegisterColorHandlersEvent.Block event) {
        // Without a level or position, as in item rendering, the default grass colour is used as
        // the base.
        final BlockColor grass = (state, level, pos, tint) ->
                season(level, pos, level != null && pos != null
                        ? BiomeColors.m_108793_(level, pos) : GrassColor.m_276205_());

        final BlockColor foliage = (state, level, pos, tint) ->
                season(level, pos, level != null && pos != null
                        ? BiomeColors.m_108804_(level, pos) : FoliageColor.m_46113_());

        // Birch and spruce start from their own fixed colours.
        final BlockColor birch = (state, level, pos, tint) ->
                season(level, pos, FoliageColor.m_46112_());

        final BlockColor spruce = (state, level, pos, tint) ->
                season(level, pos, FoliageColor.m_46106_());

        // Every block listed here shares the same seasonal grass shift.
        event.register(grass, Blocks.f_50440_, Blocks.f_50034_, Blocks.f_50359_,
                Blocks.f_50035_, Blocks.f_50360_, Blocks.f_50231_, Blocks.f_50130_);

        event.register(foliage, Blocks.f_50050_, Blocks.f_50053_, Blocks.f_50054_,
                Blocks.f_50055_, Blocks.f_220838_, Blocks.f_50191_);

        event.register(birch, Blocks.f_50052_);
        event.register(spruce, Blocks.f_50051_);
    }

    /**
     * The given tint, eased from the previous season's cast to the current one,
     * so change arrives across a few days instead of at a moment.
     */
    private static int season(final BlockAndTintGetter level, final BlockPos pos, final int base) {
        final Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return base;
        }
        final ResourceKey<net.minecraft.world.level.Level> dim = mc.f_91073_.m_46472_();
        if (!dim.equals(LocationManager.OCEAN)
                && !dim.equals(LocationManager.ISLANDS)
                && !dim.equals(SpawnZone.SPAWN)) {
            return base;
        }

        final long day = Season.dayOf(mc.f_91073_);
        final Season now = Season.of(day);
        // Adding 3 and taking mod 4 steps back one season, which assumes Season has exactly four
        // values in cycle order. From the first value, this wraps to the last.
        final Season before = Season.values()[(now.ordinal() + 3) % 4];

        // Progress through the change: 0 at the start of a season's first day, 1 after BLEND_DAYS days.
        final float into = (Season.dayOfSeason(day) - 1) + Mth.m_14187_(mc.f_91073_.m_46468_() / 24000.0F);
        // Clamped, so from the fourth day of a season on, only the current cast shows.
        final float blend = Mth.m_14036_(into / BLEND_DAYS, 0.0F, 1.0F);

        // Both casts are worked out from the same base, so the biome's own variation carries
        // across the change.
        final int from = cast(before, base);
        final int to = cast(now, base);
        return lerp(from, to, blend);
    }

    /** The base tint with each season's cast on it. */
    private static int cast(final Season season, final int base) {
        // The switch covers every season with no default, so adding a season means adding a case
        // here.
        return switch (season) {
            // Spring - lighter and fresher.
            case SPRING -> mix(lighten(base, 0.10F), 0xA8E27A, 0.28F);
            // Summer - a deeper green.
            case SUMMER -> mix(base, 0x2F8F3E, 0.22F);
            // Autumn - gold and ochre. This is the big one.
            case AUTUMN -> mix(base, 0xD9822B, 0.62F);
            // Winter - washed out toward a pale blue-grey.
            case WINTER -> mix(desaturate(base, 0.55F), 0xC9D6DE, 0.45F);
        };
    }

    /**
     * Mixes each 8-bit channel separately and drops alpha, so the result is plain 0xRRGGBB. k = 0
     * returns a and k = 1 returns b.
     */
    private static int mix(final int a, final int b, final float k) {
        final int r = Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        final int g = Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        final int bl = Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    private static int lerp(final int a, final int b, final float k) {
        return mix(a, b, k);
    }

    /** Lift toward white. */
    private static int lighten(final int c, final float k) {
        return mix(c, 0xFFFFFF, k);
    }

    /** Pull toward its own grey. */
    private static int desaturate(final int c, final float k) {
        final int r = (c >> 16) & 0xFF;
        final int g = (c >> 8) & 0xFF;
        final int b = c & 0xFF;
        // A weighted luminance that counts green most; l stays within 0..255.
        final int l = Math.round(r * 0.30F + g * 0.59F + b * 0.11F);
        return mix(c, (l << 16) | (l << 8) | l, k);
    }
}
