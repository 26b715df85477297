// Stand-in for the host: plays, stops and ticks sounds through its engine; no audio is made.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final SoundEngine f_120349_ = new SoundEngine();

    public void m_120367_(SoundInstance sound) { f_120349_.m_120312_(sound); }
    public void m_120399_(SoundInstance sound) { f_120349_.m_120274_(sound); }
    public void m_120405_() { f_120349_.m_120403_(); }
    public boolean m_120403_(SoundInstance sound) { return f_120349_.m_120305_(sound); }
    public String m_120408_() { return f_120349_.m_120408_(); }
    public void m_120389_(boolean paused) { f_120349_.m_120302_(paused); }

    public void m_120386_(ResourceLocation id, SoundSource source) {
        for (SoundInstance s : f_120349_.playing())
            if ((id == null || id.equals(s.m_7904_())) && (source == null || source == s.m_8070_())) f_120349_.m_120274_(s);
    }

    public List<SoundInstance> playing() { return f_120349_.playing(); }
}
