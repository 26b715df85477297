// Stand-in for the host: the logged-in user of the client.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

/**
 * Keeps only a name and an id, without the game's access token.
 */
public class User {
    private final String name;
    private final String uuid;

    public User(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String m_92546_() { return name; }
    public GameProfile m_92548_() { return new GameProfile(UUID.fromString(uuid.length() == 32 ? uuid.replaceFirst("(\\p{XDigit}{8})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}{4})(\\p{XDigit}+)", "$1-$2-$3-$4-$5") : uuid), name); }
}
