/*
 * Describes one floating-text hologram as an immutable record and converts it to and from NBT and
 * a network buffer. The compact constructor normalises every instance, so the factories, load and
 * fromNetwork all share the same limits: a null style becomes TEXT, lines are cut to MAX_LINES and
 * copied, scale and gap are held within their bounds, and colour loses its top byte. render turns
 * one stored line into a chat component and fills two season keys with live values. label uses
 * render to produce a readable name.
 */
package com.velvarix.location;

import com.velvarix.fish.Rarity;
import com.velvarix.progression.RatingSeason;
import com.velvarix.progression.SeasonNames;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * One piece of floating text placed in the world: multi-line, scaled, with a
 * chosen colour. Lines are literal text or {@code #translation.key}.
 */
public record Hologram(int id, ResourceLocation dimension, double x, double y, double z,
        List<String> lines, float scale, float gap, int colour, boolean shadow,
        boolean background, Style style) {
    /** The shape a hologram renders; unknown ids fall back to flat text. */
    public enum Style {
        TEXT("text"),
        PANEL("panel"),
        BEACON("beacon"),
        WORDMARK("wordmark");

        private final String id;

        Style(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }

        public String translationKey() {
            return "hologram.velvarix.style." + id;
        }

        /**
         * Cycles in declaration order and wraps around, so WORDMARK.next() is TEXT.
         */
        public Style next() {
            Style[] all = values();
            return all[(ordinal() + 1) % all.length];
        }

        /**
         * A missing or unrecognised id yields TEXT, so saved data with an unknown style still
         * loads.
         */
        public static Style byId(String id) {
            for (Style style : values()) {
                if (style.id.equals(id)) {
                    return style;
                }
            }
            return TEXT;
        }
    }

    public static final int MAX_LINES = 6;
    /**
     * Longest line, in characters, passed as the limit when lines are written to and read from the
     * network buffer.
     */
    public static final int MAX_LINE_LENGTH = 96;
    public static final float MIN_SCALE = 0.3F;
    public static final float MAX_SCALE = 6F;
    public static final float MIN_GAP = 0.05F;
    public static final float MAX_GAP = 1F;
    /** White. */
    public static final int DEFAULT_COLOUR = 0x00FFFFFF;
    /** Lines opening with this are translation keys, not literal text. */
    public static final char TRANSLATED = '#';

    public Hologram {
        style = style == null ? Style.TEXT : style;
        // Only the first MAX_LINES lines are kept, so seven lines become six, and the copy cannot
        // be modified.
        lines = List.copyOf(lines.subList(0, Math.min(lines.size(), MAX_LINES)));
        scale = Mth.m_14036_(scale, MIN_SCALE, MAX_SCALE);
        gap = Mth.m_14036_(gap, MIN_GAP, MAX_GAP);
        // Masking drops the top byte, so 0xFF112233 becomes 0x112233, and colours that were saved
        // or sent with alpha end up equal.
        colour &= 0x00FFFFFF;
    }

    /** A blank text hologram with the default look. */
    public static Hologram fresh(int id, ResourceLocation dimension, double x, double y, double z) {
        return new Hologram(id, dimension, x, y, z, List.of(""), 1F, 0.3F, DEFAULT_COLOUR, true, false, Style.TEXT);
    }

    /** A wordmark hologram at the given scale, without shadow or background. */
    public static Hologram wordmark(int id, ResourceLocation dimension, double x, double y, double z, float scale) {
        return new Hologram(id, dimension, x, y, z, List.of(""), scale, 0.3F, DEFAULT_COLOUR, false, false, Style.WORDMARK);
    }

    public Hologram withId(int newId) {
        return new Hologram(newId, dimension, x, y, z, lines, scale, gap, colour, shadow, background, style);
    }

    public Hologram movedTo(double nx, double ny, double nz) {
        return new Hologram(id, dimension, nx, ny, nz, lines, scale, gap, colour, shadow, background, style);
    }

    public static boolean isKey(String line) {
        // A lone '#' is not a key, because the length must exceed one, so it renders as literal
        // text.
        return line.length() > 1 && line.charAt(0) == TRANSLATED;
    }

    /** What a line shows in the world: translated when keyed, literal otherwise. */
    public static Component render(String line) {
        if (!isKey(line)) {
            return Component.m_237113_(line);
        }
        String key = line.substring(1);
        // Live season lines, filled with the current season's data.
        if (key.equals("hologram.velvarix.spawn.season.l1")) {
            int season = RatingSeason.current();
            return Component.m_237110_(key, season, Component.m_237115_(SeasonNames.nameKey(season)),
                    RatingSeason.daysLeft());
        }
        if (key.equals("hologram.velvarix.spawn.season.l2")) {
            int season = RatingSeason.current();
            Rarity featured = SeasonNames.featured(season);
            return Component.m_237110_(key, Component.m_237115_(featured.translationKey()).m_130948_(featured.color()));
        }
        return Component.m_237115_(key);
    }

    /** A human label for lists and the editor's header. */
    public String label() {
        if (style == Style.WORDMARK) {
            // A wordmark has no lines of lettering, so it is labelled by the logo's name.
            return "VELVARIX";
        }
        for (String line : lines) {
            if (line.isBlank()) {
                continue;
            }
            // Strips each section sign together with the character after it, so lines holding only
            // formatting codes are skipped. If no line has visible text, the label falls back to
            // '#' and the id, as in "#12".
            String plain = render(line).getString().replaceAll("§.", "").trim();
            if (!plain.isEmpty()) {
                return plain;
            }
        }
        return "#" + id;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Id", id);
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        ListTag text = new ListTag();
        for (String line : lines) {
            text.add(StringTag.m_129297_(line));
        }
        tag.m_128365_("Lines", text);
        tag.m_128350_("Scale", scale);
        tag.m_128350_("Gap", gap);
        tag.m_128405_("Colour", colour);
        tag.m_128379_("Shadow", shadow);
        tag.m_128379_("Background", background);
        tag.m_128359_("Style", style.id());
        return tag;
    }

    public static Hologram load(CompoundTag tag) {
        List<String> lines = new ArrayList<>();
        // 8 is the string tag type, so a list holding entries of another type reads as empty.
        ListTag text = tag.m_128437_("Lines", 8);
        for (int i = 0; i < text.size(); i++) {
            lines.add(text.m_128778_(i));
        }
        // An empty line list becomes one blank line, which matches the shape fresh produces.
        if (lines.isEmpty()) {
            lines.add("");
        }
        // Scale, gap and colour take the same defaults as fresh when absent, while a missing
        // Shadow or Background reads as false.
        return new Hologram(tag.m_128451_("Id"), new ResourceLocation(tag.m_128461_("Dimension")),
                tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), lines,
                tag.m_128441_("Scale") ? tag.m_128457_("Scale") : 1F,
                tag.m_128441_("Gap") ? tag.m_128457_("Gap") : 0.3F,
                tag.m_128441_("Colour") ? tag.m_128451_("Colour") : DEFAULT_COLOUR,
                tag.m_128471_("Shadow"), tag.m_128471_("Background"),
                Style.byId(tag.m_128461_("Style")));
    }

    public void toNetwork(FriendlyByteBuf buf) {
        // The fields are written in a fixed order that fromNetwork reads back one for one, so any
        // change here must be mirrored there.
        buf.m_130130_(id);
        buf.m_130085_(dimension);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        // The line count goes first so that fromNetwork knows how many strings to read; the record
        // has already capped it at MAX_LINES.
        buf.m_130130_(lines.size());
        for (String line : lines) {
            buf.m_130072_(line, MAX_LINE_LENGTH);
        }
        buf.writeFloat(scale);
        buf.writeFloat(gap);
        buf.writeInt(colour);
        buf.writeBoolean(shadow);
        buf.writeBoolean(background);
        buf.m_130068_(style);
    }

    public static Hologram fromNetwork(FriendlyByteBuf buf) {
        int id = buf.m_130242_();
        ResourceLocation dimension = buf.m_130281_();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        List<String> lines = new ArrayList<>();
        // The count is capped at MAX_LINES before the strings are read.
        int count = Math.min(buf.m_130242_(), MAX_LINES);
        for (int i = 0; i < count; i++) {
            lines.add(buf.m_130136_(MAX_LINE_LENGTH));
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        // Java evaluates arguments left to right, so scale, gap, colour, shadow, background and
        // style are read in the order toNetwork wrote them.
        return new Hologram(id, dimension, x, y, z, lines, buf.readFloat(), buf.readFloat(),
                buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.m_130066_(Style.class));
    }

}
