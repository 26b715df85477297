// Stand-in for the host: a server's status as a ping answers it (only the player counts are used).
package net.minecraft.network.protocol.status;

import java.util.List;

import com.mojang.authlib.GameProfile;

public final class ServerStatus {
    /** max, online, sample */
    public record Players(int f_271503_, int f_271178_, List<GameProfile> f_271289_) {
    }
}
