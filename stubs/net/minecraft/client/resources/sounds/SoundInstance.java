// Stand-in for the host: a sound the sound manager can play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource m_235150_() { return RandomSource.m_216327_(); }

    ResourceLocation m_7904_();
    SoundSource m_8070_();
    boolean m_7775_();
    float m_7769_();
    default boolean m_7767_() { return false; }
    default boolean m_7784_() { return true; }

    enum Attenuation { NONE, LINEAR }
}
