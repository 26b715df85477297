package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Live overrides for the held-fish grip values, read from {@code config/
 * velvarix-hold-tune.json}. The file is checked at most once a second and
 * re-read whenever its modification time moves. Each style name maps keys to
 * values that replace the fallback; a missing file clears all overrides.
 *
 * <pre>{@code { "CRADLE": { "h2y": -0.95, "h2z": -0.35 } }}</pre>
 */
@OnlyIn(Dist.CLIENT)
final class HoldTune {

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("velvarix-hold-tune.json");
    /**
     * Replaced as a whole map and never mutated, so readers never see a half-loaded table.
     */
    private static Map<String, Map<String, Float>> values = Map.of();
    private static long checked;
    private static long stamp;

    private HoldTune() {}

    static float get(HeldFish.Style style, String key, float fallback) {
        poll();
        Map<String, Float> byStyle = values.get(style.name());
        if (byStyle == null) return fallback;
        Float override = byStyle.get(key);
        return override == null ? fallback : override;
    }

    private static void poll() {
        long now = System.currentTimeMillis();
        // With checked starting at 0, the first call always polls.
        if (now - checked < 1000L) return; // the hand renderer asks per frame
        checked = now;
        try {
            if (!Files.exists(FILE)) {
                if (!values.isEmpty()) values = Map.of();
                return;
            }
            long modified = Files.getLastModifiedTime(FILE).toMillis();
            // The stamp is set before parsing, so a malformed file is not re-parsed until its
            // modification time changes again.
            if (modified == stamp) return;
            stamp = modified;
            // A non-object root, a non-object style or a non-numeric value throws, and the
            // previous values stay in place.
            JsonObject root = JsonParser.parseString(
                    Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, Map<String, Float>> out = new HashMap<>();
            for (Map.Entry<String, JsonElement> style : root.entrySet()) {
                Map<String, Float> byKey = new HashMap<>();
                for (Map.Entry<String, JsonElement> key : style.getValue().getAsJsonObject().entrySet()) {
                    byKey.put(key.getKey(), key.getValue().getAsFloat());
                }
                out.put(style.getKey(), byKey);
            }
            values = out;
            VelvaRix.LOGGER.info("[VelvaRix] hold tune reloaded: {}", out.keySet());
        } catch (Exception ex) {
            // Any read or parse error is only logged; the overrides from the last good load remain
            // in effect.
            VelvaRix.LOGGER.warn("[VelvaRix] hold tune: {}", ex.toString());
        }
    }
}
