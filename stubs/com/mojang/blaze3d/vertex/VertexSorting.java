// Stand-in for the host: com.mojang.blaze3d.vertex.VertexSorting.
package com.mojang.blaze3d.vertex;

public class VertexSorting {
}
