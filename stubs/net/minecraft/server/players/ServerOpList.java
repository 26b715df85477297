// Stand-in for the host: the operators, kept in ops.json.
package net.minecraft.server.players;

import java.io.File;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

public class ServerOpList extends StoredUserList<GameProfile, ServerOpListEntry> {
    public ServerOpList(File file) {
        super(file);
    }

    @Override
    protected ServerOpListEntry m_6666_(JsonObject data) {
        return new ServerOpListEntry(data);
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
