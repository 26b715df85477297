// Stand-in for the host: a whitelist entry.
package net.minecraft.server.players;

import java.util.UUID;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class UserWhiteListEntry extends StoredUserEntry<GameProfile> {
    public UserWhiteListEntry(GameProfile user) {
        super(user);
    }

    UserWhiteListEntry(JsonObject data) {
        super(profile(data));
    }

    static GameProfile profile(JsonObject data) {
        if (!data.has("uuid") || !data.has("name")) return null;
        try {
            return new GameProfile(UUID.fromString(data.get("uuid").getAsString()), data.get("name").getAsString());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    protected void m_6009_(JsonObject data) {
        if (m_11373_() == null) return;
        data.addProperty("uuid", m_11373_().getId() == null ? "" : m_11373_().getId().toString());
        data.addProperty("name", m_11373_().getName());
    }
}
