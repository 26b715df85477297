// Stand-in for the host: the whitelist, kept in whitelist.json.
package net.minecraft.server.players;

import java.io.File;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class UserWhiteList extends StoredUserList<GameProfile, UserWhiteListEntry> {
    public UserWhiteList(File file) {
        super(file);
    }

    @Override
    protected UserWhiteListEntry m_6666_(JsonObject data) {
        return new UserWhiteListEntry(data);
    }

    /** isWhiteListed */
    public boolean m_11453_(GameProfile profile) {
        return m_11396_(profile);
    }

    @Override
    public String[] m_5875_() {
        return m_11395_().stream().map(e -> e.m_11373_().getName()).toArray(String[]::new);
    }

    @Override
    protected String m_5981_(GameProfile user) {
        return user.getId().toString();
    }
}
