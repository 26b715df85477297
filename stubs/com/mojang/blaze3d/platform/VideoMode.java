// Stand-in for the host: com.mojang.blaze3d.platform.VideoMode.
package com.mojang.blaze3d.platform;

public class VideoMode {
}
