// Stand-in for the host: net.minecraft.world.level.lighting.LayerLightEventListener, one light layer's values.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int m_7768_(BlockPos pos);
}
