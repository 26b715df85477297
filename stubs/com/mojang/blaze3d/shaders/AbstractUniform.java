// Stand-in for the host: com.mojang.blaze3d.shaders.AbstractUniform, a uniform whose setters do nothing (the stand-in for a missing one).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class AbstractUniform {
    public void m_5985_(float x) {
    }

    public void m_7971_(float x, float y) {
    }

    public void m_5889_(float x, float y, float z) {
    }

    public void m_5679_(Matrix4f m) {
    }
}
