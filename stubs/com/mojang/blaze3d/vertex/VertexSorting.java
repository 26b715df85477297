// Stand-in for the host: com.mojang.blaze3d.vertex.VertexSorting, how translucent quads are ordered.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting f_276450_ = new Named("distance_to_origin");
    VertexSorting f_276633_ = new Named("orthographic_z");

    /**
     * Carries only a name and cannot sort, unlike the real interface, which sorts quads.
     */
    record Named(String name) implements VertexSorting {
    }
}
