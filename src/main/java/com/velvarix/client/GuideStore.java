package com.velvarix.client;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SGuideNote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The guide's notes: the course, the onboarding, the tours, the tutorials and the cards already
 * seen. The server keeps them in the player's progress and syncs them; the guides read them from
 * the synced progress, and what a guide writes goes there and to the server.
 *
 * <p>The store is {@link #ready} once the server has synced the player's progress, and stops being
 * ready when they leave the world. On the first sync after joining, and on any sync that brings
 * notes other than the ones the guides last read or wrote (an admin's course skip), every guide
 * re-reads its note, so nothing cached from an earlier player or world carries over.
 */
@OnlyIn(Dist.CLIENT)
public final class GuideStore {

    /** Set by the first progress sync after joining, cleared on leaving. */
    private static boolean synced;
    /** The player the guides last read their notes for. */
    private static UUID loadedFor;
    /** The notes as the guides last read or wrote them, by name. */
    private static Map<String, String> known = new HashMap<>();

    /**
     * Holds only static state; never instantiated.
     */
    private GuideStore() {}

    /** Whether the guide may read and act on its notes: in a world, with progress synced. */
    public static boolean ready() {
        return synced && player() != null;
    }

    /** Called on every progress sync; the first one after joining, or one with other notes, reloads the guides. */
    public static void onSynced() {
        UUID now = player();
        Map<String, String> notes = notes();
        // Decided before synced and known are overwritten: the first sync after joining, a sync
        // with no player, another player than last time, or notes unlike the last read or write
        // all make the guides re-read.
        boolean reread = !synced || now == null || !now.equals(loadedFor) || !notes.equals(known);
        synced = true;
        known = notes;
        // known is refreshed on every sync, but loadedFor only when the guides re-read.
        if (!reread) return;
        loadedFor = now;
        // Every guide drops what it cached and reads its own note again.
        Onboarding.reload();
        Tutorial.reload();
        Spotlight.reload();
        MinigameTutorial.reload();
        NewItemCards.reload();
        WindowHints.reload();
    }

    /** Called when the player leaves the world: nothing is read or written until the next sync. */
    public static void onLeftWorld() {
        synced = false;
        // known is kept, but the next sync re-reads anyway because synced is false.
        loadedFor = null;
    }

    /** The note's lines, or none when the synced progress holds no such note. */
    public static List<String> lines(String file) {
        String note = ClientProgress.get().guideNote(file);
        return note == null ? List.of() : note.lines().toList();
    }

    /** Replaces the note's text in the synced progress and on the server; does nothing without a player. */
    public static void write(String file, String text) {
        if (player() == null) return;
        ClientProgress.get().setGuideNote(file, text);
        // Recording the write here means the server's echo of it matches known, so a guide's own
        // write does not reload every guide.
        known.put(file, text);
        FCNetwork.toServer(new C2SGuideNote(file, text));
    }

    /** The synced progress's guide notes, by the names the server accepts. */
    private static Map<String, String> notes() {
        Map<String, String> notes = new HashMap<>();
        // A name with no note maps to null, and equals compares those too.
        for (String name : C2SGuideNote.NAMES) notes.put(name, ClientProgress.get().guideNote(name));
        return notes;
    }

    private static UUID player() {
        Minecraft mc = Minecraft.m_91087_();
        return mc == null || mc.f_91074_ == null ? null : mc.f_91074_.m_20148_();
    }
}
