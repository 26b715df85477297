// Stand-in for the host: net.minecraft.world.level.ServerLevelAccessor, a level backed by a server level.
package net.minecraft.world.level;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.core.BlockPos;

public interface ServerLevelAccessor extends LevelAccessor {
    DifficultyInstance m_6436_(BlockPos pos);
}
