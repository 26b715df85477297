package com.velvarix.client.ocean;

import com.velvarix.VelvaRix;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The mod's own fish sprites for the main-menu water.
 *
 * <p>Sprites are listed from the resource manager once, on first use, and cached
 * until {@link #forget()} is called.
 */
@OnlyIn(Dist.CLIENT)
public final class MenuFish {

    /** The folder the sprites are listed from. */
    private static final String FOLDER = "textures/item/fish";

    /**
     * Replaced wholesale rather than mutated; readers only ever see an immutable list.
     */
    private static List<ResourceLocation> sprites = List.of();

    /**
     * Set before listing, so a failed listing is not retried every frame until forget() is called.
     */
    private static boolean looked;

    private MenuFish() {
    }

    /** Every fish sprite found, listed once on first use. */
    public static List<ResourceLocation> sprites() {
        if (looked) {
            return sprites;
        }
        looked = true;
        try {
            List<ResourceLocation> found = new ArrayList<>();
            // Only this mod's PNG files in the folder count.
            Minecraft.m_91087_().m_91098_().m_214159_(FOLDER,
                    id -> id.m_135827_().equals("velvarix") && id.m_135815_().endsWith(".png"))
                    .keySet().forEach(found::add);
            // Sorting gives a stable order whatever the resource manager returns, so the same
            // random draws pick the same sprites.
            found.sort(ResourceLocation::compareTo);
            sprites = List.copyOf(found);
        } catch (Throwable t) {
            // A listing failure must not take the menu down; no sprites means no fish.
            VelvaRix.LOGGER.warn("[VelvaRix] menu fish sprites could not be listed: {}", t.toString());
            sprites = List.of();
        }
        return sprites;
    }

    /** Makes the next {@link #sprites()} call look again (for reload). */
    public static void forget() {
        looked = false;
        sprites = List.of();
    }

    /** A sprite drawn from the given stream, or {@code null} when there are none. */
    public static ResourceLocation random(RandomSource random) {
        List<ResourceLocation> all = sprites();
        // Null rather than an exception when nothing was found; callers must skip drawing in that
        // case.
        return all.isEmpty() ? null : all.get(random.m_188503_(all.size()));
    }
}
