// Stand-in for the host: com.mojang.blaze3d.platform.TextureUtil.
package com.mojang.blaze3d.platform;

public class TextureUtil {
}
