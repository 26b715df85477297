// Stand-in for the host: net.minecraft.client.renderer.ShaderInstance; reads its JSON for the uniforms it declares, compiles nothing.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    /**
     * Samplers are only stored here and nothing binds them, unlike the real class, which binds
     * them to texture units when the shader is applied.
     */
    private final Map<String, Object> samplers = new HashMap<>();
    public final Uniform f_173320_;

    public ShaderInstance(ResourceProvider provider, ResourceLocation shaderName, VertexFormat format) throws IOException {
        this.name = shaderName.m_135815_();
        this.vertexFormat = format;
        ResourceLocation json = new ResourceLocation(shaderName.m_135827_(), "shaders/core/" + shaderName.m_135815_() + ".json");
        Resource resource = provider.m_213713_(json).orElseThrow(() -> new FileNotFoundException(json.toString()));
        try (InputStream in = resource.m_215507_()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("uniforms")) {
                for (JsonElement u : root.getAsJsonArray("uniforms")) {
                    String uniform = u.getAsJsonObject().get("name").getAsString();
                    uniforms.put(uniform, new Uniform(uniform));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid shader " + json + ": " + e.getMessage(), e);
        }
        this.f_173320_ = uniforms.get("ChunkOffset");
    }

    /** A built-in core shader with the given uniforms. */
    ShaderInstance(String name, VertexFormat format, List<String> uniformNames) {
        this.name = name;
        this.vertexFormat = format;
        for (String uniform : uniformNames) uniforms.put(uniform, new Uniform(uniform));
        this.f_173320_ = uniforms.get("ChunkOffset");
    }

    public Uniform m_173356_(String uniform) {
        return uniforms.get(uniform);
    }

    public void m_173350_(String sampler, Object value) {
        samplers.put(sampler, value);
    }

    @Override
    public String toString() {
        return "ShaderInstance[" + name + ", " + vertexFormat + "]";
    }

    @Override
    public void close() {
        // The real class also frees each uniform and releases its GL program on close; this stub
        // only empties its two maps.
        uniforms.clear();
        samplers.clear();
    }
}
