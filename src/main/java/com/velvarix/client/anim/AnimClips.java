/*
 * Rebuilds a static id-to-clip registry each time client resources reload, parsing every JSON
 * resource under anim in the velvarix namespace; get and has read that registry between reloads.
 */
package com.velvarix.client.anim;

import com.velvarix.VelvaRix;
import com.velvarix.anim.Clip;
import com.velvarix.anim.ClipJson;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client reload listener: loads every {@code velvarix:anim/*.json} clip into a
 * registry keyed by the clip's own id. An invalid clip is skipped with a warning.
 */
@OnlyIn(Dist.CLIENT)
public final class AnimClips implements ResourceManagerReloadListener {

    /**
     * Shared across reloads and emptied at the start of each one, so clips whose files are gone do
     * not survive.
     */
    private static final Map<String, Clip> CLIPS = new HashMap<>();

    public static Clip get(String id) {
        return id == null ? null : CLIPS.get(id);
    }

    public static boolean has(String id) {
        return CLIPS.containsKey(id);
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        CLIPS.clear();
        Map<ResourceLocation, Resource> found =
                manager.m_214159_("anim", p -> p.m_135827_().equals("velvarix")
                        && p.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> e : found.entrySet()) {
            try (InputStream in = e.getValue().m_215507_()) {
                Clip clip = ClipJson.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                // Keyed by the id inside the JSON, not the file path, so when two files share an
                // id, whichever the map iteration reaches last wins.
                CLIPS.put(clip.id, clip);
            } catch (Exception bad) {
                VelvaRix.LOGGER.warn("[VelvaRix] animation {} skipped: {}",
                        e.getKey(), bad.getMessage());
            }
        }
        VelvaRix.LOGGER.info("[VelvaRix] {} animation clip(s) loaded", CLIPS.size());
    }
}
