// Stand-in for the host: net.minecraft.server.level.ThreadedLevelLightEngine.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
