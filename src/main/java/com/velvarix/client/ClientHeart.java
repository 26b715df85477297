package com.velvarix.client;

import com.velvarix.client.screen.LoreBookScreen;
import com.velvarix.client.screen.NpcDialogScreen;
import com.velvarix.client.screen.StorySceneScreen;
import com.velvarix.net.s2c.S2CHeart;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The player's story progress as the server reports it, plus a queue of story screens waiting
 *  for the current scene or dialog to close. */
@OnlyIn(Dist.CLIENT)
public final class ClientHeart {

    /** Record ids, indexed by their bit in the records mask. */
    public static final String[] RECORDS = {"n0","n1","n2","n3","n4","n5","n6","n7","n8","s1","s2","s3","s4","s5","s6","s7","s8","d1","d2","d3"};

    /**
     * records is a bitmask indexed by RECORDS position; scenes is a mask tested with mask
     * arguments.
     */
    private static int stage, records, parts, scenes;
    /**
     * Screens waiting to be shown, in order of arrival; cleared by forget.
     */
    private static final Deque<Screen> queue = new ArrayDeque<>();

    /** From this stage on, the face {@code CORVUS_FACE} is hidden. */
    private static final int CORVUS_GONE = 45;
    private static final int CORVUS_FACE = 125;

    /**
     * Valid bits are 0 to 19, matching the length of RECORDS; bit 31 or higher would wrap the
     * shift.
     */
    public static boolean hasRecord(int bit) { return (records & (1 << bit)) != 0; }
    /** Number of recovered records. */
    public static int recordCount() { return Integer.bitCount(records); }
    public static int parts() { return parts; }
    /** {@code sceneBit} is a mask, not an index. */
    public static boolean seen(int sceneBit) { return (scenes & sceneBit) != 0; }
    public static int stage() { return stage; }
    /**
     * A stage of 0 with some records still counts as started.
     */
    public static boolean started() { return stage > 0 || records != 0; }

    /**
     * Only the one face is ever hidden, and only from stage CORVUS_GONE on.
     */
    public static boolean hidden(int face) {
        return face == CORVUS_FACE && stage >= CORVUS_GONE;
    }

    /** Shows the screen now, or queues it while a queued screen or an NPC dialog is open. */
    private static void present(Screen screen) {
        Minecraft mc = Minecraft.m_91087_();
        // Nesting is avoided: while a queued screen or dialog is showing, a new one waits instead
        // of replacing it.
        if (mc.f_91080_ instanceof Queued || mc.f_91080_ instanceof NpcDialogScreen) queue.add(screen);
        else {
            // The screen remembers what was open before it, so closing it returns there.
            if (screen instanceof Queued q) q.returnTo(mc.f_91080_);
            mc.m_91152_(screen);
        }
    }

    /** A conversation just ended: if nothing else is open, show the next queued screen. */
    public static void afterDialog() {
        Minecraft mc = Minecraft.m_91087_();
        // This runs only when no screen is open, so the next queued screen's return target is
        // null, which means back to the game.
        if (mc.f_91080_ == null && !queue.isEmpty()) closed(null);
    }

    /** A queued screen closed: show the next one returning to {@code to}, or {@code to} itself. */
    public static void closed(Screen to) {
        // When the queue is empty this yields null and falls through to opening to.
        Screen next = queue.poll();
        if (next instanceof Queued q) {
            q.returnTo(to);
            Minecraft.m_91087_().m_91152_(next);
        } else Minecraft.m_91087_().m_91152_(to);
    }

    /** A story screen that is told which screen to return to when it closes. */
    public interface Queued { void returnTo(Screen screen); }

    private ClientHeart() {}

    /** Mode 0 syncs progress, 1 plays a story scene, 2 opens a lore book. */
    public static void accept(S2CHeart msg) {
        switch (msg.mode) {
            case 0 -> {
                stage = msg.stage;
                records = msg.records;
                parts = msg.parts;
                scenes = msg.scenes;
            }
            // Scenes and books go through present, so they wait behind any open queued screen or
            // dialog.
            case 1 -> present(new StorySceneScreen(msg.id, msg.arg, false));
            case 2 -> present(LoreBookScreen.father(msg.id));
            default -> {}
        }
    }

    /**
     * Clears all progress and pending screens without touching the screen now open.
     */
    public static void forget() {
        scenes = 0;
        parts = 0;
        records = 0;
        stage = 0;
        queue.clear();
    }
}
