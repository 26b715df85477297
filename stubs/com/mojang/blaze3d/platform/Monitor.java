// Stand-in for the host: com.mojang.blaze3d.platform.Monitor.
package com.mojang.blaze3d.platform;

public class Monitor {
}
