// Stand-in for the host: com.mojang.blaze3d.platform.GlStateManager; GL calls are no-ops.
package com.mojang.blaze3d.platform;

import java.nio.IntBuffer;

public class GlStateManager {
    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
                                          int dstX1, int dstY1, int mask, int filter) {
    }

    public static void _pixelStore(int name, int value) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _texImage2D(int target, int level, int internalFormat, int width, int height, int border,
                                   int format, int type, IntBuffer pixels) {
    }

    /**
     * One constant per enum here, where the real enums list all blend factors.
     */
    public enum SourceFactor {
        SRC_ALPHA
    }

    public enum DestFactor {
        ONE
    }
}
