// Stand-in for the host: net.minecraft.client.renderer.GameRenderer; holds the main camera and the core shaders, renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

/**
 * Unlike Minecraft, which loads core shaders from resource packs on reload, these three are built
 * once when the class loads, with one fixed uniform list.
 */
public class GameRenderer {
    private static final List<String> CORE_UNIFORMS = List.of("ModelViewMat", "ProjMat", "ColorModulator", "FogStart",
            "FogEnd", "FogColor", "FogShape", "ChunkOffset", "GameTime", "ScreenSize", "IViewRotMat", "TextureMat");
    private static final ShaderInstance POSITION_COLOR = core("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = core("position_tex", DefaultVertexFormat.f_85817_);
    private static final ShaderInstance POSITION_TEX_COLOR = core("position_tex_color", DefaultVertexFormat.f_85819_);

    private final Camera mainCamera = new Camera();

    private static ShaderInstance core(String name, VertexFormat format) {
        return new ShaderInstance(name, format, CORE_UNIFORMS);
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }

    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    /** How far the view reaches: four times the render distance in blocks. */
    public float m_172790_() {
        return Minecraft.m_91087_().f_91066_.m_193772_() * 16 * 4.0F;
    }
}
