/*
 * Loads per-species plan records from one JSON resource and answers lookups by species key, with a
 * default plan for anything unlisted. load parses each top-level entry into a Plan keyed as
 * "velvarix:" plus the file key, then swaps the whole table in through one volatile write, so
 * readers see either the old map or the new one. of and has only read that table. Until load has
 * run, of returns DEFAULT for every key and has returns false.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The per-species plans for the 3D fish models, loaded from
 * {@code velvarix:fish3d/plans.json}.
 */
@OnlyIn(Dist.CLIENT)
public final class FishPlans {

    /**
     * One plan.
     *
     * <p>{@code box}: {@code { minX, minY, minZ, maxX, maxY, maxZ }} of the
     * model.
     */
    public record Plan(String plan, String hold, float len, float height, float depth, float[] box) {
        /**
         * Midpoint of minX and maxX; for DEFAULT's box, (0.5 + 15.5) / 2 = 8.
         */
        public float cx() {
            return (box[0] + box[3]) * 0.5f;
        }

        /**
         * Midpoint of minY and maxY; for DEFAULT, (5 + 11) / 2 = 8.
         */
        public float cy() {
            return (box[1] + box[4]) * 0.5f;
        }

        /**
         * Midpoint of minZ and maxZ; for DEFAULT, (6.3 + 9.7) / 2 = 8.
         */
        public float cz() {
            return (box[2] + box[5]) * 0.5f;
        }

        /**
         * Largest of the three dimensions; DEFAULT gives max(15, 6, 3.4) = 15.
         */
        public float extent() {
            return Math.max(len, Math.max(height, depth));
        }
    }

    private static final ResourceLocation FILE = new ResourceLocation("velvarix", "fish3d/plans.json");

    /** Used for species without a plan. */
    private static final Plan DEFAULT = new Plan("fish", "fish", 15f, 6f, 3.4f,
            new float[] { 0.5f, 5f, 6.3f, 15.5f, 11f, 9.7f });

    private static volatile Map<String, Plan> plans = Map.of();

    private FishPlans() {
    }

    public static void load(ResourceManager resources) {
        Map<String, Plan> out = new HashMap<>();
        Optional<Resource> res = resources.m_213713_(FILE);
        if (res.isPresent()) {
            try (InputStreamReader reader = new InputStreamReader(res.get().m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    float[] box = new float[6];
                    JsonArray arr = o.getAsJsonArray("box");
                    // A shorter array leaves the remaining coordinates at 0, and entries past six
                    // are ignored, so box always has exactly six slots.
                    for (int i = 0; i < 6 && i < arr.size(); i++) {
                        box[i] = arr.get(i).getAsFloat();
                    }
                    // File keys carry no namespace. The "velvarix:" prefix here makes them match
                    // species keys.
                    out.put("velvarix:" + e.getKey(), new Plan(
                            o.get("plan").getAsString(),
                            o.get("hold").getAsString(),
                            o.get("len").getAsFloat(),
                            o.get("height").getAsFloat(),
                            o.get("depth").getAsFloat(),
                            box));
                }
            } catch (Exception ex) {
                // Any error, such as a missing field or a wrong type, ends the loop, but entries
                // parsed before it stay in out and are still published.
                VelvaRix.LOGGER.warn("[VelvaRix] fish3d/plans.json: {}", ex.toString());
            }
        }
        // Copied into an immutable map before assignment, so no reader ever sees a table that is
        // still being filled.
        plans = Map.copyOf(out);
        VelvaRix.LOGGER.info("[VelvaRix] fish plans: {}", out.size());
    }

    /** The plan for a species, or a flat default so the renderer never has to test. */
    public static Plan of(String speciesKey) {
        // Null is checked first because Map.copyOf maps reject null keys on lookup.
        Plan p = speciesKey == null ? null : plans.get(speciesKey);
        return p == null ? DEFAULT : p;
    }

    public static boolean has(String speciesKey) {
        return speciesKey != null && plans.containsKey(speciesKey);
    }
}
