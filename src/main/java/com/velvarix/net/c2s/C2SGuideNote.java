package com.velvarix.net.c2s;

import com.velvarix.capability.FCCapabilities;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A guide note the client wants the server to keep in the player's
 * progress. Only whitelisted note names are accepted.
 */
public class C2SGuideNote {

    /** The note names the server accepts. */
    public static final Set<String> NAMES = Set.of(
            "velvarix-course.txt", "velvarix-onboarding.txt",
            "velvarix-tutorial.txt", "velvarix-tours.txt",
            "velvarix-news.txt", "velvarix-window-hints.txt",
            "velvarix-new-items.txt");

    /** Longest note text kept, in chars. */
    private static final int MAX_TEXT = 4096;

    private final String name;
    private final String text;

    public C2SGuideNote(String name, String text) {
        this.name = name;
        // Text is cut to MAX_TEXT on the sending side so it fits the same limit the reader
        // applies.
        this.text = text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text;
    }

    public C2SGuideNote(FriendlyByteBuf buf) {
        this.name = buf.m_130136_(64);
        this.text = buf.m_130136_(MAX_TEXT);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(this.name, 64);
        buf.m_130072_(this.text, MAX_TEXT);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Unknown names are dropped silently. A whitelisted note's text replaces what was
            // stored, as received.
            if (player != null && NAMES.contains(name))
                FCCapabilities.of(player)
                        .ifPresent(p -> p.setGuideNote(this.name, this.text));
        });
        ctx.get().setPacketHandled(true);
    }
}
