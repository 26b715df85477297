// Stand-in for the host: the sound engine; no audio device, it keeps the instances that are playing.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundEngine {
    /**
     * Fixed here; the game derives the static limit from the audio device's channel count.
     */
    static final int MAX_STATIC = 247;
    static final int MAX_STREAMING = 8;
    private final Map<SoundInstance, Boolean> f_120226_ = new LinkedHashMap<>();
    private boolean f_120219_;

    public SoundEngine() { f_120219_ = true; }

    public void m_120239_() { f_120219_ = true; }

    public void m_120312_(SoundInstance sound) {
        if (!f_120219_ || sound == null || !sound.m_7784_()) return;
        PlaySoundEvent event = new PlaySoundEvent(this, sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance played = event.getSound();
        if (played == null || played.m_7769_() <= 0 && !played.m_7767_()) return;
        f_120226_.put(played, played.m_8070_() == net.minecraft.sounds.SoundSource.MUSIC
                || played.m_8070_() == net.minecraft.sounds.SoundSource.RECORDS);
    }

    public void m_120274_(SoundInstance sound) { f_120226_.remove(sound); }
    public void m_120403_() { f_120226_.clear(); }
    public boolean m_120305_(SoundInstance sound) { return f_120226_.containsKey(sound); }

    /** Ticks the tickable sounds and lets one-shot sounds end. */
    public void m_120302_(boolean paused) {
        if (paused) return;
        for (SoundInstance sound : new ArrayList<>(f_120226_.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) f_120226_.remove(sound);
            } else if (!sound.m_7775_()) {
                f_120226_.remove(sound);
            }
        }
    }

    public String m_120408_() {
        int stream = 0;
        for (boolean s : f_120226_.values()) if (s) stream++;
        return String.format(java.util.Locale.ROOT, "Sounds: %d/%d + %d/%d",
                f_120226_.size() - stream, MAX_STATIC, stream, MAX_STREAMING);
    }
}
