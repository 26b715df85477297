package com.velvarix.feed;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CFeed;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Every line on the activity feed has a KIND. The kind decides the pill colour,
 * how long the line stays, whether it pops up, and whether it goes to the log.
 */
public enum FeedKind {

    /**
     * Declaration order is the wire and lookup order used by byOrdinal, so new kinds go at the end
     * and existing ones are never reordered.
     */
    CATCH("catch", -8398593, 50, true, false),
    CHAT("chat", -4930609, 60, true, false),
    ALERT("alert", -1548212, 90, true, true),
    CAMP("camp", -2059969, 70, true, true),
    HARBOUR("harbour", -11143, 100, true, true),
    CHAPTER("chapter", -2778113, 140, true, true),
    DROP("drop", -866468, 160, true, true),
    CRATE("crate", -1733377, 120, true, true),
    SOCIAL("social", -4799278, 70, true, true),
    QUEST("quest", -6561654, 70, true, true),
    REWARD("reward", -866468, 80, true, true),
    GEAR("gear", -5709702, 70, true, true),
    SEASON("season", -8464770, 180, true, true),
    RECORD("record", -14249, 90, true, true),
    TRADE("trade", -8801064, 50, false, true),
    REPAIR("repair", -7351353, 70, false, true),
    INFO("info", -6442816, 60, false, true),
    WARN("warn", -24742, 80, false, true);

    private final String id;
    private final int colour;   // pill colour (ARGB)
    private final int lifetime;
    private final boolean popup; // has a pop-out message across the screen
    private final boolean logged; // kept in the feed log

    /** CAMP and HARBOUR lines sit on the left. */
    public boolean left() {
        return this == CAMP || this == HARBOUR;
    }

    FeedKind(String id, int argb, int lifetime, boolean popup, boolean logged) {
        this.id = id;
        this.colour = argb;
        this.lifetime = lifetime;
        this.popup = popup;
        this.logged = logged;
    }

    public boolean popup() {
        return popup;
    }

    /**
     * Only popup kinds can be hidden; the listed kinds return false even though they pop up, so
     * the hide setting never silences them.
     */
    public boolean hideable() {
        // These kinds always pop up, whatever the hide setting says.
        return switch (this) {
            case ALERT, HARBOUR, CHAPTER, DROP, SOCIAL -> false;
            default -> popup;
        };
    }

    public boolean logged() {
        return logged;
    }

    public String id() {
        return id;
    }

    public int colour() {
        return colour;
    }

    public int lifetime() {
        return lifetime;
    }

    public String translationKey() {
        return "feed.velvarix.kind." + id;
    }

    public static FeedKind byOrdinal(int ordinal) {
        FeedKind[] k = values();
        // Out-of-range ordinals are clamped rather than rejected: a negative value gives CATCH and
        // anything past the end gives WARN.
        return k[Math.max(0, Math.min(ordinal, k.length - 1))];
    }

    /** Send a feed line to one player, as this kind. Null players are quietly ignored. */
    public void send(ServerPlayer player, Component text) {
        if (player == null) return;
        FCNetwork.toPlayer(player, new S2CFeed(this, text));
    }

    /** Send a feed line of this kind to every player on the server. */
    public void broadcast(MinecraftServer server, Component text) {
        // Each player goes through send, so every player gets their own packet built from the same
        // text.
        for (ServerPlayer player : server.m_6846_().m_11314_())
            send(player, text);
    }
}
