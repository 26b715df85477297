// Stand-in for the host: one entry of a stored user list (whitelist, ops).
package net.minecraft.server.players;

import com.google.gson.JsonObject;

public abstract class StoredUserEntry<T> {
    private final T user;

    public StoredUserEntry(T user) {
        this.user = user;
    }

    /** getUser */
    public T m_11373_() {
        return user;
    }

    /** serialize */
    protected abstract void m_6009_(JsonObject data);
}
