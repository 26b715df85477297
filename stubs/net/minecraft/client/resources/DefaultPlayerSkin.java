// Stand-in for the host: the default skins, chosen from the player's UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = new ResourceLocation("textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = new ResourceLocation("textures/entity/player/slim/alex.png");

    public static ResourceLocation m_118626_() { return STEVE; }
    public static ResourceLocation m_118627_(UUID id) { return slim(id) ? ALEX : STEVE; }
    public static String m_118629_(UUID id) { return slim(id) ? "slim" : "default"; }

    /**
     * Only Steve or Alex here; the game has eighteen default skins.
     */
    private static boolean slim(UUID id) { return (id.hashCode() & 1) == 1; }
}
