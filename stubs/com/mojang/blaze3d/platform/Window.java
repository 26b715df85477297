// Stand-in for the host: com.mojang.blaze3d.platform.Window.
package com.mojang.blaze3d.platform;

public class Window {
}
