package com.velvarix.npc;

import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2CNpc;
import com.velvarix.net.s2c.S2CStoryQuests;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mainland story islanders, one per {@link Line}. A story islander is an
 * ordinary scripted islander whose script names its line in {@code story}; it
 * speaks the pages written for it in the editor. Its story buttons are steps the
 * player takes on that line, kept per player and cleared by {@link #reset}.
 *
 * <p>{@link #sync} sends the player the quests they should see, which is also
 * where {@link Heart} reports its progress.
 */
@Mod.EventBusSubscriber(modid = "velvarix")
public final class Story {

    /** First portrait index of the lines (face = FACE_BASE + ordinal). */
    public static final int FACE_BASE = 100;

    /** The mainland lines, in portrait and skin order. */
    public enum Line {
        OLVIN("olvin"),
        MIRA("mira"),
        DRAKE("drake"),
        KEEPER("keeper");

        private final String id;

        Line(String id) {
            this.id = id;
        }

        /** The id in commands, skins and the script's story field. */
        public String id() {
            return id;
        }

        /** Portrait index; follows declaration order. */
        public int face() {
            // Faces follow declaration order, so reordering or inserting a constant shifts every
            // later line's face. For example, DRAKE is 100 + 2 = 102.
            return FACE_BASE + ordinal();
        }

        /** The line with this id, ignoring case; null when unknown or null. */
        public static Line of(String id) {
            if (id == null) return null;
            // The id is trimmed and lower-cased, so " Mira " finds MIRA. Ids must therefore stay
            // lower-case to be found at all.
            String want = id.trim().toLowerCase(Locale.ROOT);
            for (Line line : values()) if (line.id.equals(want)) return line;
            return null;
        }
    }

    private Story() {}

    // ── Scripts ───────────────────────────────────────────────────────────

    /** A new islander of the line: the blank resident script with the line's face and story. */
    public static NpcScript preset(Line line) {
        NpcScript script = NpcScript.blank();
        script.face = line.face();
        script.story = line.id();
        return script;
    }

    private static Line lineOf(IslanderEntity npc) {
        NpcScript script = npc.script();
        return script == null ? null : Line.of(script.story);
    }

    public static boolean isStory(IslanderEntity npc) {
        return lineOf(npc) != null;
    }

    // ── What each player was shown: kept with the heart line's, one dialogue at a time ──

    /** The script last shown to the player by this islander, or null. */
    static NpcScript shown(ServerPlayer player, IslanderEntity npc) {
        return Heart.shown(player, npc);
    }

    static void show(ServerPlayer player, IslanderEntity npc, NpcScript script, int page) {
        Heart.show(player, npc, script, page);
    }

    static void forget(ServerPlayer player) {
        Heart.forget(player);
    }

    /** Opens the islander's pages at the first one. */
    static void talk(ServerPlayer player, IslanderEntity npc) {
        if (lineOf(npc) == null) return;
        // This always opens at page 0, so taking a step sends the player back to the first page.
        // The sync that follows lets the quest list reflect the new step.
        show(player, npc, npc.script(), 0);
        sync(player);
    }

    /** A story button was pressed: the step {@code token} on the islander's line is taken. */
    static void act(ServerPlayer player, IslanderEntity npc, String token) {
        Line line = lineOf(npc);
        // A non-story islander or a blank token records nothing and does not reopen the dialogue.
        if (line == null || token == null || token.isBlank()) return;
        CompoundTag steps = line(player, line);
        // The token is trimmed before it is stored, so tokens that differ only in surrounding
        // spaces count as one step. Taking a step again just sets it again.
        steps.m_128379_(token.trim(), true);
        talk(player, npc);
    }

    // ── Stored data ───────────────────────────────────────────────────────

    /** The player's story tag, kept with the player like {@link Heart}'s. */
    private static CompoundTag data(Player player) {
        CompoundTag t = player.getPersistentData();
        CompoundTag p = t.m_128469_("PlayerPersisted");
        // Each level is stored back only when the check finds it absent, so the tag returned is
        // the one kept under PlayerPersisted, and writes to it persist.
        if (!t.m_128441_("PlayerPersisted")) t.m_128365_("PlayerPersisted", p);
        CompoundTag story = p.m_128469_("velvarix_story");
        if (!p.m_128441_("velvarix_story")) p.m_128365_("velvarix_story", story);
        return story;
    }

    /** The steps taken on one line, attached to the player's story tag. */
    private static CompoundTag line(Player player, Line line) {
        CompoundTag all = data(player);
        CompoundTag steps = all.m_128469_(line.id());
        // Like data(), the line's tag is attached only when missing, so steps set on the returned
        // tag stay with the player.
        if (!all.m_128441_(line.id())) all.m_128365_(line.id(), steps);
        return steps;
    }

    /** Clears the player's steps on one line, or on every line when {@code line} is null. */
    public static void reset(ServerPlayer player, Line line) {
        CompoundTag all = data(player);
        if (line == null) {
            // A null line clears every line's tag. The story tag itself stays in place.
            for (Line l : Line.values()) all.m_128473_(l.id());
        } else {
            all.m_128473_(line.id());
        }
        // The shown dialogue is forgotten and the quests are resynced even when nothing was
        // stored, so the client follows the cleared state.
        forget(player);
        sync(player);
    }

    // ── Quests ────────────────────────────────────────────────────────────

    /** Sends the player the quests they should see. */
    public static void sync(ServerPlayer player) {
        FCNetwork.toPlayer(player, new S2CStoryQuests(Heart.objectives(player)));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are synced, once at each login, so the quest list is present
        // before any talk.
        if (event.getEntity() instanceof ServerPlayer player) sync(player);
    }
}
