// Stand-in for the host: the client's own player, mirroring its server player in the in-process server.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.common.MinecraftForge;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_;
    protected final Minecraft f_108619_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, GameProfile profile) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    /** Reads the movement keys and posts MovementInputUpdateEvent, as the player's client tick does. */
    public void updateInput() {
        // The slow factor is fixed at 0.3; the game adds the Swift Sneak bonus.
        f_108618_.m_214106_(m_6047_(), 0.3F);
        MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, f_108618_));
    }

    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) f_108619_.f_91065_.m_93063_(message, false);
        else f_108619_.f_91065_.m_93076_().m_93785_(message);
    }

    public void m_213846_(Component message) {
        f_108619_.f_91065_.m_93076_().m_93785_(message);
    }

    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        f_108619_.m_91106_().m_120367_(new SimpleSoundInstance(sound, net.minecraft.sounds.SoundSource.PLAYERS, volume, pitch, RandomSource.m_216327_(),
                m_20185_(), m_20186_(), m_20189_()));
    }

    /** Asks the server to respawn this player (the server's player list makes the new server player). */
    public void m_7583_() {
        // The game sends a respawn command packet rather than calling the server directly.
        net.minecraft.server.level.ServerPlayer onServer = net.minecraft.client.ClientStart.serverPlayer();
        if (onServer != null && onServer.m_21224_()) net.minecraft.client.ClientStart.server().m_6846_().m_11236_(onServer, false);
    }

    /** Closes the open menu: the server player's too, then on the client. */
    public void m_6915_() {
        net.minecraft.server.level.ServerPlayer onServer = net.minecraft.client.ClientStart.serverPlayer();
        if (onServer != null && onServer.f_36096_ != onServer.f_36095_) onServer.m_6915_();
        m_108763_();
    }

    public void m_108763_() {
        f_36096_ = f_36095_;
        f_108619_.m_91152_(null);
    }
}
