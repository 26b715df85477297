// Stand-in for the host: an operator entry with its permission level.
package net.minecraft.server.players;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class ServerOpListEntry extends StoredUserEntry<GameProfile> {
    private final int level;
    private final boolean bypassesPlayerLimit;

    public ServerOpListEntry(GameProfile user, int level, boolean bypassesPlayerLimit) {
        super(user);
        this.level = level;
        this.bypassesPlayerLimit = bypassesPlayerLimit;
    }

    ServerOpListEntry(JsonObject data) {
        super(UserWhiteListEntry.profile(data));
        this.level = data.has("level") ? data.get("level").getAsInt() : 0;
        this.bypassesPlayerLimit = data.has("bypassesPlayerLimit") && data.get("bypassesPlayerLimit").getAsBoolean();
    }

    /** getLevel */
    public int m_11363_() {
        return level;
    }

    @Override
    protected void m_6009_(JsonObject data) {
        if (m_11373_() == null) return;
        data.addProperty("uuid", m_11373_().getId().toString());
        data.addProperty("name", m_11373_().getName());
        data.addProperty("level", level);
        data.addProperty("bypassesPlayerLimit", bypassesPlayerLimit);
    }
}
