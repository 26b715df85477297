// Stand-in for the host: com.mojang.blaze3d.vertex.VertexFormat, a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        /**
         * Only two modes here; the real enum has more, such as LINES.
         */
        TRIANGLES, QUADS
    }
}
