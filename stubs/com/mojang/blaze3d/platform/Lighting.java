// Stand-in for the host: com.mojang.blaze3d.platform.Lighting; light setups are no-ops.
package com.mojang.blaze3d.platform;

import org.joml.Matrix4f;

public class Lighting {
    public static void m_166384_() {
    }

    public static void m_252756_(Matrix4f pose) {
    }

    public static void m_84930_() {
    }

    public static void m_84931_() {
    }
}
