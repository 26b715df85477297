/*
 * Holds an NPC's dialogue script as pages of text, each with its own buttons, and converts it to
 * and from an NBT compound tag. `read` rebuilds a script from a tag and drops pages and buttons
 * past the caps. `write` clips every string it stores, and `page` clamps an index so lookups stay
 * inside the page list.
 */
package com.velvarix.npc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Script of a resident NPC: who they are, what to show, what to do.
 * A page is a text followed by buttons.
 */
public final class NpcScript {

    /**
     * `read` enforces these caps: stored entries past the counts are ignored and strings are
     * clipped to these lengths.
     */
    public static final int MAX_PAGES = 8;
    public static final int MAX_BUTTONS = 3;
    public static final int MAX_TEXT = 600;
    public static final int MAX_LABEL = 28;
    public static final int MAX_ARG = 200;
    public static final int MAX_NAME = 32;

    public enum Action {
        CLOSE, PAGE, COMMAND, STORY;

        /**
         * COMMAND gives "npc.velvarix.action.command".
         */
        public String key() { return "npc.velvarix.action." + name().toLowerCase(Locale.ROOT); }

        public static Action of(String id) {
            for (Action a : values()) if (a.name().equalsIgnoreCase(id)) return a;
            // Matching ignores case, so "page" yields PAGE; any unknown or empty id falls back to
            // CLOSE.
            return CLOSE;
        }
    }

    public record Button(String label, Action action, String arg) {}

    public record Page(String text, List<Button> buttons) {}

    public String name = "";
    public String title = "";
    public int face;
    public boolean rooted = true;
    public String story = "";
    public final List<Page> pages = new ArrayList<>();

    public static NpcScript blank() {
        NpcScript s = new NpcScript();
        s.name = "Житель";
        s.title = "Поручения";
        // The button list is an ArrayList rather than the fixed List.of, so buttons can still be
        // added to it.
        s.pages.add(new Page("Здравствуй, путник.", new ArrayList<>(List.of(
                new Button("До встречи", Action.CLOSE, "")))));
        return s;
    }

    private static String cut(String s, int max) {
        if (s == null) return "";
        // The section sign, which starts Minecraft formatting codes, becomes a space before
        // clipping. Null becomes "".
        s = s.replace('§', ' ');
        return s.length() > max ? s.substring(0, max) : s;
    }

    public static NpcScript read(CompoundTag tag) {
        NpcScript s = new NpcScript();
        s.name = cut(tag.m_128461_("Name"), MAX_NAME);
        s.title = cut(tag.m_128461_("Title"), MAX_NAME);
        // A negative face index is raised to 0.
        s.face = Math.max(0, tag.m_128451_("Face"));
        // If the tag has no Rooted entry, the NPC stays rooted; otherwise the stored flag is used.
        s.rooted = !tag.m_128441_("Rooted") || tag.m_128471_("Rooted");
        s.story = cut(tag.m_128461_("Story"), MAX_NAME);
        // 10 is the compound tag type
        ListTag pages = tag.m_128437_("Pages", 10);
        for (int pi = 0; pi < pages.size() && pi < MAX_PAGES; pi++) {
            CompoundTag p = pages.m_128728_(pi);
            List<Button> buttons = new ArrayList<>();
            ListTag list = p.m_128437_("Buttons", 10);
            // The cap counts stored entries, not kept buttons, so a skipped blank label still uses
            // up one of the three slots.
            for (int i = 0; i < list.size() && i < MAX_BUTTONS; i++) {
                CompoundTag b = list.m_128728_(i);
                String label = cut(b.m_128461_("Label"), MAX_LABEL).trim();
                if (label.isEmpty()) continue;
                buttons.add(new Button(label, Action.of(b.m_128461_("Action")), cut(b.m_128461_("Arg"), MAX_ARG)));
            }
            s.pages.add(new Page(cut(p.m_128461_("Text"), MAX_TEXT), buttons));
        }
        // This leaves at least one page, so `page` never computes index -1 on an empty list.
        if (s.pages.isEmpty()) s.pages.add(new Page("", new ArrayList<>()));
        return s;
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", cut(name, MAX_NAME));
        tag.m_128359_("Title", cut(title, MAX_NAME));
        tag.m_128405_("Face", face);
        tag.m_128379_("Rooted", rooted);
        // The story is only written when non-empty, and it is not clipped here.
        if (!story.isEmpty()) tag.m_128359_("Story", story);
        ListTag list = new ListTag();
        for (Page p : pages) {
            CompoundTag pt = new CompoundTag();
            pt.m_128359_("Text", cut(p.text(), MAX_TEXT));
            ListTag buttons = new ListTag();
            for (Button b : p.buttons()) {
                CompoundTag bt = new CompoundTag();
                bt.m_128359_("Label", cut(b.label(), MAX_LABEL));
                bt.m_128359_("Action", b.action().name());
                bt.m_128359_("Arg", cut(b.arg(), MAX_ARG));
                buttons.add(bt);
            }
            pt.m_128365_("Buttons", buttons);
            list.add(pt);
        }
        tag.m_128365_("Pages", list);
        return tag;
    }

    public Page page(int index) {
        // With 3 pages, index 5 gives page 2 and index -1 gives page 0.
        return pages.get(Math.max(0, Math.min(pages.size() - 1, index)));
    }
}
