// Stand-in for the host: net.minecraft.client.renderer.GpuWarnlistManager; no GPU is listed, so nothing is skipped.
package net.minecraft.client.renderer;

public class GpuWarnlistManager {
    private boolean skipFabulous;

    public boolean m_109251_() {
        return skipFabulous;
    }
}
