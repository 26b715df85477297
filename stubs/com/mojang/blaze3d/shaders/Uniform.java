// Stand-in for the host: com.mojang.blaze3d.shaders.Uniform, a named shader uniform keeping its values.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/**
 * Keeps set values in a 16-float array and never uploads them to a shader program, unlike the
 * game's Uniform.
 */
public class Uniform extends AbstractUniform {
    private final String name;
    private final float[] values = new float[16];

    public Uniform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + java.util.Arrays.toString(values);
    }

    @Override
    public void m_5985_(float x) {
        values[0] = x;
    }

    @Override
    public void m_7971_(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    @Override
    public void m_5889_(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    @Override
    public void m_5679_(Matrix4f m) {
        m.get(values);
    }
}
