// Stand-in for the host: net.minecraft.world.level.block.entity.LidBlockEntity, a block entity with an opening lid.
package net.minecraft.world.level.block.entity;

public interface LidBlockEntity {
    float m_6683_(float partialTicks);
}
