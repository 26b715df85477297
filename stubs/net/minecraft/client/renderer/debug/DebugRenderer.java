// Stand-in for the host: net.minecraft.client.renderer.debug.DebugRenderer; keeps the chunk-border toggle, draws nothing.
package net.minecraft.client.renderer.debug;

public class DebugRenderer {
    private boolean renderChunkborder;

    public boolean m_113506_() {
        renderChunkborder = !renderChunkborder;
        return renderChunkborder;
    }
}
