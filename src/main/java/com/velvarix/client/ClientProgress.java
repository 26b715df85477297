package com.velvarix.client;

import com.velvarix.capability.PlayerProgress;
import com.velvarix.location.FishingLocation;
import com.velvarix.location.LocationManager;
import com.velvarix.location.Shards;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ClientProgress {

    /**
     * One instance lives for the whole client run. clear() copies a fresh progress into it rather
     * than replacing it, so references held elsewhere stay valid.
     */
    private static final PlayerProgress INSTANCE = new PlayerProgress();

    /** Whether hunger is on. */
    private static boolean hungerOn;

    private ClientProgress() {
    }

    public static PlayerProgress get() {
        return INSTANCE;
    }

    public static boolean hungerOn() {
        return hungerOn;
    }

    public static void setHungerOn(boolean on) {
        hungerOn = on;
    }

    /** Forget everything and start from a fresh progress. */
    public static void clear() {
        INSTANCE.copyFrom(new PlayerProgress());
        hungerOn = false;
    }

    /**
     * In the ocean dimension, the base id of the fishing location under the player, or
     * the current location from progress when there is none; {@code null} elsewhere.
     */
    public static ResourceLocation hereZone() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return null;
        }
        if (!mc.f_91073_.m_46472_().equals(LocationManager.OCEAN)) {
            return null;
        }
        FishingLocation under =
                LocationManager.locationAt(
                        mc.f_91073_, mc.f_91074_.m_20183_());
        // Location ids may be sharded, so they are reduced to their base id; the current location
        // from progress covers spots outside every location.
        return under != null
                ? Shards.base(under.id())
                : INSTANCE.currentLocation();
    }

    public static boolean isHere(ResourceLocation zone) {
        ResourceLocation here = hereZone();
        return here != null && here.equals(zone);
    }
}
