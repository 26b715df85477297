// Stand-in for the host: starts and stops the background music.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft f_120177_;
    private SoundInstance f_120178_;

    public MusicManager(Minecraft minecraft) { this.f_120177_ = minecraft; }

    public void m_120186_() {
        if (f_120178_ != null) {
            f_120177_.m_91106_().m_120399_(f_120178_);
            f_120178_ = null;
        }
    }
}
