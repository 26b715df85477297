/*
 * Caches custom skins and capes of online players, filled from SkinStore by load and emptied by
 * unload, and sends them to clients as S2CSkin packets. onLogin reads only this cache, so load
 * must run for the joining player before onLogin, or their own skin and cape are not pushed.
 * setSkin and setCape edit the player's Appearance, persist it through AppearanceStore and
 * broadcast the change to every player listed by m_11314_. setPrefix and setSitePrefix only edit
 * and persist the Appearance. Every setter calls refresh when the target is online.
 */
package com.velvarix.cosmetic;

import com.velvarix.VelvaRix;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CSkin;
import com.velvarix.server.db.AppearanceStore;
import com.velvarix.server.db.SkinStore;
import com.velvarix.social.Ranks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server side of fisherman's looks: skins, capes, and prefixes.
 *
 * <p>Skins and capes of online players are cached here and sent to clients as
 * {@link S2CSkin} packets; the rest of an appearance lives in {@link Wardrobe}.
 */
public final class Looks {

    /**
     * Custom skins keyed by UUID. Entries come from load, or from setSkin while the owner is
     * online, so an offline player normally has no entry here.
     */
    private static final Map<UUID, SkinStore.Skin> SKINS = new ConcurrentHashMap<>();
    /**
     * Capes keyed by UUID, filled the same way as SKINS, through load and setCape. capeHash reads
     * it.
     */
    private static final Map<UUID, SkinStore.Skin> CAPES = new ConcurrentHashMap<>();

    private Looks() {
    }


    /**
     * A null result from the store removes any cached entry, so a skin or cape deleted while the
     * player was away does not linger from an earlier session.
     */
    public static void load(ServerPlayer player) {
        SkinStore.Skin own = SkinStore.load(player.m_20148_());
        if (own != null) SKINS.put(player.m_20148_(), own);
        else SKINS.remove(player.m_20148_());

        SkinStore.Skin cape = SkinStore.loadCape(player.m_20148_());
        if (cape != null) CAPES.put(player.m_20148_(), cape);
        else CAPES.remove(player.m_20148_());
    }

    /**
     * After this, capeHash returns "" for the player, and later onLogin calls do not send this
     * player's skin or cape to anyone.
     */
    public static void unload(ServerPlayer player) {
        SKINS.remove(player.m_20148_());
        CAPES.remove(player.m_20148_());
    }

    /**
     * Returns "" rather than null when no cape is cached, whether the player has none or is not
     * loaded.
     */
    public static String capeHash(UUID uuid) {
        SkinStore.Skin cape = CAPES.get(uuid);
        return cape == null ? "" : cape.hash();
    }

    /** Sends the joining player's skin and cape to everyone, and everyone else's to them. */
    public static void onLogin(ServerPlayer player) {
        // This loop skips no one, unlike the one below, so if the joiner is in the m_11314_ list
        // they also receive their own skin.
        SkinStore.Skin own = SKINS.get(player.m_20148_());
        if (own != null) {
            S2CSkin packet = packet(own);
            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                FCNetwork.toPlayer(other, packet);
            }
        }

        // The cape goes out as a separate packet built by capePacket, even when the player also
        // has a skin.
        SkinStore.Skin ownCape = CAPES.get(player.m_20148_());
        if (ownCape != null) {
            S2CSkin packet = capePacket(ownCape);
            for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
                FCNetwork.toPlayer(other, packet);
            }
        }

        // This is the reverse direction: the joiner receives each other listed player's cached
        // skin and cape, one packet each.
        for (ServerPlayer other : player.f_8924_.m_6846_().m_11314_()) {
            if (other == player) continue;

            SkinStore.Skin skin = SKINS.get(other.m_20148_());
            if (skin != null) FCNetwork.toPlayer(player, packet(skin));

            SkinStore.Skin cape = CAPES.get(other.m_20148_());
            if (cape != null) FCNetwork.toPlayer(player, capePacket(cape));
        }
    }

    private static S2CSkin packet(SkinStore.Skin skin) {
        return new S2CSkin(skin.uuid(), skin.hash(), skin.hd(), skin.png());
    }

    private static S2CSkin capePacket(SkinStore.Skin cape) {
        // The hd flag is always false for capes. The trailing true is the only difference from
        // packet's four-argument form.
        return new S2CSkin(cape.uuid(), cape.hash(), false, cape.png(), true);
    }

    /** Wears a cape, or takes it off. */
    public static void setCape(MinecraftServer server, UUID uuid, String hash, byte[] png) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        // An online player's live Wardrobe copy is edited, so memory and storage stay in step.
        // Otherwise the stored copy is loaded and saved back.
        Appearance look = online != null ? Wardrobe.appearance(uuid) : AppearanceStore.loadAppearance(uuid);

        // Any one missing part clears the cape; for example, a non-empty hash with a zero-length
        // png still removes it.
        boolean clear = png == null || png.length == 0 || hash == null || hash.isEmpty();
        if (clear) {
            look.setCape("");
            SkinStore.deleteCape(uuid);
            CAPES.remove(uuid);
        } else {
            look.setCape(hash);
            SkinStore.Skin cape = new SkinStore.Skin(uuid, hash, false, png);
            SkinStore.saveCape(cape);
            // An offline player's cape is stored but not cached. load picks it up at their next
            // login.
            if (online != null) CAPES.put(uuid, cape);
        }
        AppearanceStore.saveAppearance(uuid, look);

        // A clear goes out as an empty hash and a zero-length byte array rather than null, so
        // every client still receives a cape packet for this uuid.
        S2CSkin packet = new S2CSkin(uuid, clear ? "" : hash, false, clear ? new byte[0] : png, true);
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(other, packet);
        }

        // refresh needs a ServerPlayer, so offline players only get the stored change and the
        // packet.
        if (online != null) refresh(online);
        VelvaRix.LOGGER.info("[VelvaRix] cape for {}: {}", uuid, clear ? "none" : hash);
    }

    /** Sets or clears the prefix. Ownership is not checked here. */
    public static void setPrefix(MinecraftServer server, UUID uuid, String prefix,
                                 int color, int font, int color2, int effect) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        Appearance look = online != null ? Wardrobe.appearance(uuid) : AppearanceStore.loadAppearance(uuid);

        // No validation happens here. The log line below reads the prefix back from the Appearance
        // rather than echoing the argument.
        look.setPrefix(prefix, color, font, color2, effect);
        AppearanceStore.saveAppearance(uuid, look);

        if (online != null) refresh(online);
        VelvaRix.LOGGER.info("[VelvaRix] prefix for {} is now '{}'", uuid, look.prefix());
    }

    /**
     * Sets a site prefix, with its colour given as exact gradient stops.
     * No item grant is checked.
     */
    public static void setSitePrefix(MinecraftServer server, UUID uuid, String prefix,
                                     int color, int family, int styles, int[] stops, boolean nick) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        Appearance look = online != null ? Wardrobe.appearance(uuid) : AppearanceStore.loadAppearance(uuid);

        // The gradient stops and nick flag are passed through unchanged. Saving and refreshing
        // follow the same order as setPrefix.
        look.setSitePrefix(prefix, color, family, styles, stops, nick);
        AppearanceStore.saveAppearance(uuid, look);

        if (online != null) refresh(online);
        VelvaRix.LOGGER.info("[VelvaRix] prefix for {} is now '{}'", uuid, look.prefix());
    }

    /** Sets or clears a custom skin; a missing hash or image clears it. */
    public static void setSkin(MinecraftServer server, UUID uuid, String hash, boolean hd, byte[] png) {
        ServerPlayer online = server.m_6846_().m_11259_(uuid);
        Appearance look = online != null ? Wardrobe.appearance(uuid) : AppearanceStore.loadAppearance(uuid);

        // Same clear rule as setCape. A clear also resets the HD flag to false in the Appearance.
        boolean clear = png == null || png.length == 0 || hash == null || hash.isEmpty();
        if (clear) {
            look.setCustomSkin("", false);
            SkinStore.delete(uuid);
            SKINS.remove(uuid);
        } else {
            look.setCustomSkin(hash, hd);
            SkinStore.Skin skin = new SkinStore.Skin(uuid, hash, hd, png);
            SkinStore.save(skin);
            if (online != null) SKINS.put(uuid, skin);
        }
        AppearanceStore.saveAppearance(uuid, look);

        // The clear packet uses the four-argument constructor with an empty hash and image, which
        // matches packet's form rather than capePacket's.
        S2CSkin packet = clear
                ? new S2CSkin(uuid, "", false, new byte[0])
                : new S2CSkin(uuid, hash, hd, png);
        for (ServerPlayer other : server.m_6846_().m_11314_()) {
            FCNetwork.toPlayer(other, packet);
        }

        if (online != null) refresh(online);
        VelvaRix.LOGGER.info("[VelvaRix] skin for {}: {}", uuid, clear ? "default" : hash + (hd ? " (HD)" : ""));
    }

    /** Refreshes the player's display name and rank, and broadcasts their appearance. */
    private static void refresh(ServerPlayer player) {
        player.refreshDisplayName();
        Ranks.refresh(player);
        // The broadcast runs last, after the display name and rank have been recomputed.
        AppearanceSync.broadcast(player);
    }
}
