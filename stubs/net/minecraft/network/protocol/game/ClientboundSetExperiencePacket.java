// Stand-in for the host: net.minecraft.network.protocol.game.ClientboundSetExperiencePacket, the experience bar.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float experienceProgress;
    private final int totalExperience;
    private final int experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }

    public ClientboundSetExperiencePacket(FriendlyByteBuf buf) {
        this.experienceProgress = buf.readFloat();
        this.totalExperience = buf.m_130242_();
        this.experienceLevel = buf.m_130242_();
    }

    public float experienceProgress() { return experienceProgress; }

    public int totalExperience() { return totalExperience; }

    public int experienceLevel() { return experienceLevel; }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.writeFloat(experienceProgress);
        buf.m_130130_(totalExperience);
        buf.m_130130_(experienceLevel);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetExperience(this); }
}
