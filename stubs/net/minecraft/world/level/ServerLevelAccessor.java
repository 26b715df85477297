// Stand-in for the host: net.minecraft.world.level.ServerLevelAccessor, a level backed by a server level.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.core.BlockPos;

public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel m_6018_();

    DifficultyInstance m_6436_(BlockPos pos);
}
