// Stand-in for the host: starts and stops the background music.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;

public class MusicManager {
    private final Minecraft f_120177_;
    private SoundInstance f_120178_;

    public MusicManager(Minecraft minecraft) { this.f_120177_ = minecraft; }

    public void m_120184_(SoundEvent music) {
        m_120186_();
        f_120178_ = SimpleSoundInstance.m_119745_(music);
        f_120177_.m_91106_().m_120367_(f_120178_);
    }

    public void m_120186_() {
        if (f_120178_ != null) {
            f_120177_.m_91106_().m_120399_(f_120178_);
            f_120178_ = null;
        }
    }

    public SoundInstance current() { return f_120178_; }
}
