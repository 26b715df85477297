// Stand-in for the host: a tool material tier.
package net.minecraft.world.item;

/**
 * Unlike vanilla, there are no speed, level or repair getters.
 */
public interface Tier {
    int m_6609_();
    float m_6631_();
    int m_6601_();
}
