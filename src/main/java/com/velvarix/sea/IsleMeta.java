package com.velvarix.sea;

import com.velvarix.VelvaRix;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Isle geometry read once from {@code isles.json}.
 *
 * <p>Entries are keyed {@code zone_<path>} for zones, {@code sea_<id>} for
 * islands and {@code home} for the settlement. A name with no entry reads
 * as null.</p>
 */
public final class IsleMeta {

    /** One entry: image size, scale, anchor, radius, peak and the size of
     *  the isometric render ({@code iw}, {@code ih}). */
    public record Entry(String name, int w, int l, int scale,
            int ax, int az, int radius, int peak, int iw, int ih) {

        /** The rendered map image. */
        public net.minecraft.resources.ResourceLocation texture() {
            return com.velvarix.VelvaRix.id("textures/gui/isles/" + name + ".png");
        }
        /** The matching isometric render; only present when {@link #hasIso()}. */
        public net.minecraft.resources.ResourceLocation iso() {
            return com.velvarix.VelvaRix.id("textures/gui/isles/iso/" + name + ".png");
        }
        public boolean hasIso() { return iw > 0 && ih > 0; }
    }

    private static Map<String, Entry> all;

    private IsleMeta() {}

    /**
     * This loads once, lazily, and under a lock. The result is cached even when it is empty or
     * partial, so a failed read is not retried.
     */
    public static synchronized Map<String, Entry> all() {
        if (all != null) return all;
        Map<String, Entry> out = new HashMap<>();
        // A missing resource gives an empty map, with no warning.
        try (InputStream in = IsleMeta.class.getResourceAsStream("/assets/velvarix/isles.json")) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (String key : root.keySet()) {
                    JsonObject o = root.getAsJsonObject(key);
                    // w, l, ax, az and r are required. A missing one throws, which stops the loop,
                    // and entries read before it are kept.
                    out.put(key, new Entry(key,
                            o.get("w").getAsInt(), o.get("l").getAsInt(),
                            o.has("scale") ? o.get("scale").getAsInt() : 1,
                            o.get("ax").getAsInt(), o.get("az").getAsInt(),
                            o.get("r").getAsInt(), o.has("peak") ? o.get("peak").getAsInt() : 0,
                            // the iso render's size; 0 when absent
                            o.has("iw") ? o.get("iw").getAsInt() : 0,
                            o.has("ih") ? o.get("ih").getAsInt() : 0));
                }
            }
        } catch (Exception e) {
            VelvaRix.LOGGER.warn("[VelvaRix] isles.json could not be read: {}", e.toString());
        }
        return all = out;
    }

    /** The entry with that name, or null when there is none. */
    public static Entry get(String id) { return all().get(id); }

    /** The obstacle radius for one isle, or -1 when it has no entry. */
    public static int radius(String id) {
        Entry e = get(id);
        // -1 marks an isle with no entry; a real radius is never negative in the shown data
        // handling.
        return e == null ? -1 : e.radius();
    }

    /** A zone's entry, keyed {@code zone_} plus the zone id's path. */
    public static Entry zone(net.minecraft.resources.ResourceLocation id) {
        return get("zone_" + id.m_135815_());
    }

    public static Entry sea(SeaSpot s) { return get("sea_" + s.id()); }
    public static Entry home() { return get("home"); }
}
