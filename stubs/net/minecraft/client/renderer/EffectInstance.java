// Stand-in for the host: net.minecraft.client.renderer.EffectInstance, a post-effect program with the uniforms its JSON declares.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Unlike Minecraft, which compiles and links the vertex and fragment programs and reads samplers
 * and each uniform's type and defaults, this stub only records uniform names from the program
 * JSON.
 */
public class EffectInstance implements AutoCloseable {
    private static final AbstractUniform DUMMY = new AbstractUniform();
    private final String name;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    public EffectInstance(ResourceManager manager, String name) throws IOException {
        this.name = name;
        ResourceLocation id = ResourceLocation.m_135820_(name);
        ResourceLocation json = new ResourceLocation(id.m_135827_(), "shaders/program/" + id.m_135815_() + ".json");
        Resource resource = manager.m_213713_(json).orElseThrow(() -> new FileNotFoundException(json.toString()));
        try (InputStream in = resource.m_215507_()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("uniforms")) {
                for (JsonElement u : root.getAsJsonArray("uniforms")) {
                    String uniform = u.getAsJsonObject().get("name").getAsString();
                    uniforms.put(uniform, new Uniform(uniform));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid program " + json + ": " + e.getMessage(), e);
        }
    }

    public AbstractUniform m_108960_(String uniform) {
        Uniform u = uniforms.get(uniform);
        return u != null ? u : DUMMY;
    }

    @Override
    public void close() {
        uniforms.clear();
    }

    @Override
    public String toString() {
        return "EffectInstance[" + name + "]";
    }
}
