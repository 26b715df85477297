// Stand-in for the host: an online player as the client's tab list knows it.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;

    public PlayerInfo(GameProfile profile, boolean secureChat) { this.profile = profile; }

    public GameProfile m_105312_() { return profile; }
    public GameType m_105325_() { return gameMode; }
    public void m_105317_(GameType gameMode) { this.gameMode = gameMode; }
    public int m_105330_() { return latency; }
    public void m_105313_(int latency) { this.latency = latency; }
    /**
     * Skins here always come from the default skin for the UUID, whereas Minecraft prefers the
     * profile's downloaded skin.
     */
    public String m_105336_() { return DefaultPlayerSkin.m_118629_(profile.getId()); }
    public ResourceLocation m_105337_() { return DefaultPlayerSkin.m_118627_(profile.getId()); }
}
