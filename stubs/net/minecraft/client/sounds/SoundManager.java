// Stand-in for the host: plays, stops and ticks sounds through its engine; no audio is made.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine f_120349_ = new SoundEngine();

    public void m_120367_(SoundInstance sound) { f_120349_.m_120312_(sound); }
    public void m_120399_(SoundInstance sound) { f_120349_.m_120274_(sound); }
    public void m_120405_() { f_120349_.m_120403_(); }
    public boolean m_120403_(SoundInstance sound) { return f_120349_.m_120305_(sound); }
    public String m_120408_() { return f_120349_.m_120408_(); }
    public void m_120389_(boolean paused) { f_120349_.m_120302_(paused); }
}
