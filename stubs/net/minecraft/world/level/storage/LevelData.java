// Stand-in for the host: net.minecraft.world.level.storage.LevelData, a level's clock and weather as stored.
package net.minecraft.world.level.storage;

public interface LevelData {
    long m_6793_();

    long m_6792_();

    boolean m_6534_();

    boolean m_6533_();

    boolean m_5466_();
}
