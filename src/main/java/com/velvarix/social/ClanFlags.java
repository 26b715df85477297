package com.velvarix.social;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CClanFlags;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sends clan banners to clients: all of them on login, single ones when they change. */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class ClanFlags {
    private ClanFlags() {}

    /** A newcomer doesn't know any clan's flag yet — send them all. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Map<String, byte[]> all = new LinkedHashMap<>();
        // Clans without a flag are skipped on login. The true flag marks this as the full set.
        for (Company c : Companies.get(player.f_8924_).all()) {
            if (c.flag() != null) all.put(c.name(), c.flag());
        }
        FCNetwork.toPlayer(player, new S2CClanFlags(all, true));
    }

    /** One clan's banner changed (or was cleared) — tell everyone. */
    public static void broadcast(MinecraftServer server, Company company) {
        Map<String, byte[]> one = new LinkedHashMap<>();
        // A cleared flag is sent as an empty array, since null is not allowed. False marks this as
        // a single update.
        one.put(company.name(), company.flag() == null ? new byte[0] : company.flag());
        FCNetwork.toAll(server, new S2CClanFlags(one, false));
    }
}
