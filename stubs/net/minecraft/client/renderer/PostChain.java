// Stand-in for the host: net.minecraft.client.renderer.PostChain, a post effect read from its JSON: named targets and passes, no drawing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Parses targets and passes like Minecraft but runs no pass; pass inputs and uniforms are not
 * read.
 */
public class PostChain implements AutoCloseable {
    private final RenderTarget screenTarget;
    private final String name;
    private final List<PostPass> passes = new ArrayList<>();
    private final Map<String, RenderTarget> customRenderTargets = new HashMap<>();
    private final List<RenderTarget> fullSizedTargets = new ArrayList<>();
    private int screenWidth;
    private int screenHeight;

    public PostChain(TextureManager textures, ResourceManager manager, RenderTarget screen, ResourceLocation location)
            throws IOException {
        this.screenTarget = screen;
        this.name = location.toString();
        this.screenWidth = screen.f_83917_;
        this.screenHeight = screen.f_83918_;
        Resource resource = manager.m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
        try (InputStream in = resource.m_215507_()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("targets")) {
                for (JsonElement t : root.getAsJsonArray("targets")) {
                    if (t.isJsonPrimitive()) {
                        TextureTarget target = new TextureTarget(screenWidth, screenHeight, true, false);
                        customRenderTargets.put(t.getAsString(), target);
                        fullSizedTargets.add(target);
                    } else {
                        // Minecraft defaults width and height to the screen size, rejects a
                        // repeated object target name and resizes object targets that match the
                        // screen; here both sizes are required, a repeat replaces the earlier one
                        // and only plain-name targets resize.
                        JsonObject o = t.getAsJsonObject();
                        customRenderTargets.put(o.get("name").getAsString(),
                                new TextureTarget(o.get("width").getAsInt(), o.get("height").getAsInt(), true, false));
                    }
                }
            }
            if (root.has("passes")) {
                for (JsonElement p : root.getAsJsonArray("passes")) {
                    JsonObject o = p.getAsJsonObject();
                    passes.add(new PostPass(manager, o.get("name").getAsString(),
                            target(o.get("intarget").getAsString()), target(o.get("outtarget").getAsString())));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid post chain " + location + ": " + e.getMessage(), e);
        }
    }

    private RenderTarget target(String id) {
        if (id.equals("minecraft:main")) return screenTarget;
        RenderTarget t = customRenderTargets.get(id);
        if (t == null) throw new IllegalStateException("Render target '" + id + "' can't be found");
        return t;
    }

    public void m_110025_(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
        for (RenderTarget t : fullSizedTargets) t.m_83941_(width, height, false);
    }

    @Override
    public String toString() {
        return "PostChain[" + name + "]";
    }

    /** Runs the passes; with no GPU there is nothing to draw. */
    public void m_110023_(float partialTicks) {
    }

    @Override
    public void close() {
        for (RenderTarget t : customRenderTargets.values()) t.m_83930_();
        for (PostPass p : passes) p.close();
        passes.clear();
    }
}
