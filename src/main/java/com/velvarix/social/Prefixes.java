/*
 * Builds chat text for a player's cosmetic prefix, nickname and clan tag, colouring each glyph
 * from an Appearance or from a clan style array. Glyphs whose colour changes over time get a
 * marker string, made of MARK or MARK_CLAN, the owner UUID, the glyph index and the glyph count,
 * stored through m_131138_. At render time live() reads that marker back through m_131189_. It
 * then fetches the owner's current Appearance via the shared lookup function and recomputes the
 * colour for the present time. Builders take their colours from colourAt, flow or clanColour, and
 * live() calls the same functions, so the built and re-rendered colours agree.
 */
package com.velvarix.social;

import com.velvarix.cosmetic.Appearance;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class Prefixes {
    private Prefixes() {}

    /**
     * Values for the font argument of style(); any other value keeps only the colour.
     */
    public static final int FONT_PLAIN = 0;
    public static final int FONT_BOLD = 1;
    public static final int FONT_ITALIC = 2;
    public static final int FONT_BOLD_ITALIC = 3;
    public static final int FONT_UNDERLINE = 4;
    public static final int FONT_UNIFORM = 5;
    /**
     * Effect codes read from prefixEffect() and from entry 2 of a clan style array; colourAt and
     * clanColour treat any other code like EFFECT_SOLID and use the first colour.
     */
    public static final int EFFECT_SOLID = 0;
    public static final int EFFECT_GRADIENT = 1;
    public static final int EFFECT_RAINBOW = 2;
    public static final int EFFECT_SHIMMER = 3;
    private static final ResourceLocation UNIFORM = new ResourceLocation("minecraft", "uniform");

    /**
     * A marker reads prefix + owner UUID + ":" + glyph index + ":" + glyph count, so the text
     * after the prefix splits into exactly three parts.
     */
    public static final String MARK = "fc:pfx:";
    public static final String MARK_CLAN = "fc:cln:";

    /**
     * Resolves an owner UUID to the Appearance that live() recolours from; while it is null, every
     * marked style loses its marker and keeps the colour it was built with.
     */
    public static volatile Function<UUID, Appearance> lookup;

    // Tags a glyph with its owner and position so live() can recolour it on each render.
    private static Style mark(Style style, UUID owner, int index, int length) {
        // Without an owner nothing can be looked up later, so unowned text keeps the colours it
        // had when it was built.
        if (owner == null) return style;
        return style.m_131138_(MARK + owner + ":" + index + ":" + length);
    }

    public static boolean marked(FormattedText text) {
        // Visits each styled segment and stops at the first one carrying either marker, so a
        // present Optional means at least one glyph needs live recolouring.
        return text.m_7451_((style, segment) -> {
            String click = style.m_131189_();
            return click != null && (click.startsWith(MARK) || click.startsWith(MARK_CLAN)) ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, Style.f_131099_).isPresent();
    }

    private static Style liveClan(Style style, String mark) {
        // Read once into a local so that a reassignment from another thread cannot change the
        // function between the null check and the call.
        Function<UUID, Appearance> source = Prefixes.lookup;
        String[] parts = mark.substring(MARK_CLAN.length()).split(":");
        // A malformed marker or a missing lookup still clears the marker, so the style is never
        // parsed again.
        if (source == null || parts.length != 3) return style.m_131138_(null);
        try {
            com.velvarix.cosmetic.Appearance look = source.apply(UUID.fromString(parts[0]));
            int[] clan = look == null ? new int[0] : look.companyStyle();
            // A clan style needs entries 0 to 3 (two colours, effect and family); with fewer, or
            // with no Appearance, the glyph keeps its built colour.
            if (clan.length < 4) return style.m_131138_(null);
            int colour = clanColour(clan, Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), System.currentTimeMillis());
            return style.m_131148_(TextColor.m_131266_(colour)).m_131138_(null);
        } catch (RuntimeException ignored) {
            return style.m_131138_(null);
        }
    }

    private static int clanColour(int[] clan, int index, int length, long time) {
        int a = clan[0] & 0x00FFFFFF, b = clan[1] & 0x00FFFFFF;
        // t runs from 0 at the first glyph to 1 at the last; for example, index 2 of 5 gives 2 / 4
        // = 0.5. A single glyph uses 0, which avoids dividing by zero.
        float t = length > 1 ? index / (float) (length - 1) : 0;
        return switch (clan[2]) {
            case EFFECT_GRADIENT -> mix(a, b, t);
            // The first argument advances by 1/360 every 25 ms, and each glyph sits 40/360 further
            // along, so the colours cycle across the tag.
            case EFFECT_RAINBOW -> Mth.m_14169_((time / 25 + index * 40L) % 360 / 360f, 0.75f, 1f);
            case EFFECT_SHIMMER -> mix(a, b, 0.5f + 0.5f * Mth.m_14031_(time % 1256637 / 200f + index * 0.9f));
            default -> a;
        };
    }

    public static Style live(Style style) {
        String mark = style.m_131189_();
        if (mark != null && mark.startsWith(MARK_CLAN)) return liveClan(style, mark);
        if (mark == null || !mark.startsWith(MARK)) return style;
        Function<UUID, Appearance> source = lookup;
        String[] parts = mark.substring(MARK.length()).split(":");
        // Every exit below also clears the marker, so the style returned by a successful call is
        // not recoloured again.
        if (source == null || parts.length != 3) { return style.m_131138_(null); }
        UUID owner;
        Appearance look;
        int index;
        int length;
        try {
            owner = UUID.fromString(parts[0]);
            look = source.apply(owner);
            index = Integer.parseInt(parts[1]);
            length = Integer.parseInt(parts[2]);
        } catch (RuntimeException ignored) {
            return style.m_131138_(null);
        }
        if (!has(look)) { return style.m_131138_(null); }
        // Prefixes with a family (prefixFamily >= 0) take the looping stop blend from flow, where
        // length plays no part; older prefixes use colourAt with their effect code.
        int colour = look.prefixFamily() >= 0
            ? flow(look.prefixStops().length == 0 ? new int[]{look.prefixColor()} : look.prefixStops(), index, System.currentTimeMillis())
            : colourAt(look, index, length, System.currentTimeMillis());
        return style.m_131148_(TextColor.m_131266_(colour & 0x00FFFFFF)).m_131138_(null);
    }

    public static final ResourceLocation FONT_SMALL = new ResourceLocation("velvarix", "tiny");

    public static MutableComponent small(Component text) {
        return text.m_6881_().m_130938_(style -> style.m_131150_(FONT_SMALL));
    }

    public static MutableComponent clanTagCompact(String name, int[] style, UUID owner) {
        MutableComponent tag = clanTag(name, style, owner);
        // The built tag is kept when the clan style has a non-pixel family or any flag. Only a
        // plain pixel tag, or one with a null or short style, gets the small font.
        if (style != null && style.length >= 4 && !(style[3] == 0 && (style.length < 6 || style[5] == 0))) return tag;
        MutableComponent out = Component.m_237119_();
        // A null or short style yields one component with no siblings, so the tag itself is
        // restyled in that case.
        for (Component node : tag.m_7360_().isEmpty() ? List.of(tag) : tag.m_7360_()) out.m_7220_(node.m_6881_().m_130938_(s -> s.m_131150_(FONT_SMALL)));
        return out;
    }

    private static final ResourceLocation FONT_CLASSIC = new ResourceLocation("velvarix", "classic");
    private static final ResourceLocation FONT_SMALLCAPS = new ResourceLocation("velvarix", "smallcaps");
    private static final ResourceLocation FONT_GAP = new ResourceLocation("velvarix", "gap");
    /**
     * Clan family codes go in entry 3 of a clan style array, and the flag bits go in entry 5;
     * arrays shorter than 6 have no flags.
     */
    public static final int CLAN_PIXEL = 0, CLAN_SMOOTH = 1, CLAN_MONO = 2, CLAN_TINY = 3, CLAN_CLASSIC = 4, CLAN_WIDE = 5, CLAN_SMALLCAPS = 6, CLAN_FAMILIES = 7;
    public static final int CLAN_ITALIC = 1, CLAN_UNDERLINE = 2, CLAN_STRIKE = 4, CLAN_SPACED = 8;
    public static final int CLAN_FLAGS = 4;

    /**
     * Bit flags read from prefixStyles(), used only by siteStyle.
     */
    private static final int STYLE_BOLD = 0x1, STYLE_ITALIC = 0x2, STYLE_UNDERLINE = 0x4, STYLE_STRIKE = 0x8;
    /**
     * prefixFamily() codes; FAMILY_WIDE selects no font, and siteText instead puts a space between
     * glyphs.
     */
    private static final int FAMILY_SMOOTH = 1, FAMILY_MONO = 2, FAMILY_TINY = 3, FAMILY_WIDE = 4;

    private static Style clanFont(Style style, int family, int flags) {
        style = switch (family) {
            case CLAN_SMOOTH -> style.m_131150_(FONT_SMOOTH);
            case CLAN_MONO -> style.m_131150_(FONT_MONO);
            case CLAN_TINY -> style.m_131150_(FONT_TINY);
            case CLAN_CLASSIC -> style.m_131150_(FONT_CLASSIC);
            case CLAN_SMALLCAPS -> style.m_131150_(FONT_SMALLCAPS);
            default -> style;
        };
        if ((flags & CLAN_ITALIC) != 0) style = style.m_131155_(true);
        if ((flags & CLAN_UNDERLINE) != 0) style = style.m_131162_(true);
        if ((flags & CLAN_STRIKE) != 0) style = style.m_178522_(true);
        return style;
    }

    public static MutableComponent clanTag(String name, int[] style, UUID owner) {
        String shown = "[" + name + "]";
        // A missing or short style gives a plain tag in the fallback colour, which clanBase also
        // returns.
        if (style == null || style.length < 4) return Component.m_237113_(shown).m_130938_(s -> s.m_178520_(0x6FD0DD));
        // Code points keep a surrogate pair together as one glyph, and the brackets count towards
        // the length used by the gradient.
        int[] glyphs = shown.codePoints().toArray();
        long time = System.currentTimeMillis();
        boolean spaced = false;
        int flags = style.length >= 6 ? style[5] : 0;
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < glyphs.length; i++) {
            Style node = clanFont(Style.f_131099_.m_131148_(TextColor.m_131266_(clanColour(style, i, glyphs.length, time))), style[3], flags);
            // Only non-solid effects are marked; a solid tag has the same colour at any time.
            if (owner != null && style[2] != 0) node = node.m_131138_(MARK_CLAN + owner + ":" + i + ":" + glyphs.length);
            out.m_7220_(Component.m_237113_(new String(Character.toChars(glyphs[i]))).m_130948_(node));
            if (spaced && i < glyphs.length - 1) out.m_7220_(Component.m_237113_(" ").m_130948_(node.m_131150_(FONT_GAP).m_131138_(null)));
        }
        return out;
    }

    public static MutableComponent clanChip(String name, int[] style, UUID owner) {
        // Same as clanTag, but with no brackets and without the family in entry 3: CLAN_PIXEL
        // makes clanFont set no font, so only the flag bits apply.
        if (style == null || style.length < 4) return Component.m_237113_(name).m_130938_(s -> s.m_178520_(0x6FD0DD));
        int[] glyphs = name.codePoints().toArray();
        long time = System.currentTimeMillis();
        int flags = style.length >= 6 ? style[5] : 0;
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < glyphs.length; i++) {
            Style node = clanFont(Style.f_131099_.m_131148_(TextColor.m_131266_(clanColour(style, i, glyphs.length, time))), CLAN_PIXEL, flags);
            if (owner != null && style[2] != 0) node = node.m_131138_(MARK_CLAN + owner + ":" + i + ":" + glyphs.length);
            out.m_7220_(Component.m_237113_(new String(Character.toChars(glyphs[i]))).m_130948_(node));
        }
        return out;
    }

    public static int clanBase(int[] style) {
        // The first colour without its top byte, or the fallback colour if the array is null or
        // empty.
        return style != null && style.length >= 1 ? style[0] & 0x00FFFFFF : 0x6FD0DD;
    }

    public static boolean has(Appearance appearance) {
        return appearance != null && !appearance.prefix().isEmpty();
    }

    public static boolean animated(Appearance appearance) {
        // Effects from EFFECT_RAINBOW upwards change with time, and so do two or more gradient
        // stops; a plain gradient is fixed once built.
        return has(appearance) && (appearance.prefixEffect() >= EFFECT_RAINBOW || appearance.prefixStops().length >= 2);
    }

    private static final ResourceLocation FONT_SMOOTH = new ResourceLocation("minecraft", "uniform");
    private static final ResourceLocation FONT_MONO = new ResourceLocation("velvarix", "mono");
    private static final ResourceLocation FONT_TINY = new ResourceLocation("velvarix", "tiny");

    private static Style siteStyle(int colour, int family, int flags) {
        Style style = Style.f_131099_.m_131148_(TextColor.m_131266_(colour & 0x00FFFFFF));
        style = switch (family) {
            case FAMILY_SMOOTH -> style.m_131150_(FONT_SMOOTH);
            case FAMILY_MONO -> style.m_131150_(FONT_MONO);
            case FAMILY_TINY -> style.m_131150_(FONT_TINY);
            default -> style;
        };
        // A bold flag with no family is drawn with the uniform font rather than real bold.
        if ((flags & STYLE_BOLD) != 0 && family == 0) style = style.m_131150_(FONT_SMOOTH);
        if ((flags & STYLE_ITALIC) != 0) style = style.m_131155_(true);
        if ((flags & STYLE_UNDERLINE) != 0) style = style.m_131162_(true);
        if ((flags & STYLE_STRIKE) != 0) style = style.m_178522_(true);
        return style;
    }

    private static int flow(int[] stops, int index, long time) {
        if (stops.length == 1) {
            return stops[0];
        }
        // The phase goes 0 to 2 every 4800 ms and is folded back at 1, so the colour moves along
        // the stops and back. With three stops, index 0 and time 1200: (0 + 0.5) % 2 = 0.5. The
        // curve gives 0.5 * 0.5 * (3 - 1) = 0.5, so at = 0.5 * 2 = 1.0, i = 1, and the result is
        // stops[1].
        float eased = (index * 0.09f + time % 4800 / 2400f) % 2f;
        if (eased > 1f) {
            eased = 2f - eased;
        }
        eased = eased * eased * (3f - 2f * eased);
        float at = eased * (stops.length - 1);
        // When eased reaches 1, at equals stops.length - 1. The clamp keeps i + 1 in range, and
        // the result is the last stop at t = 1.
        int i = Math.min(stops.length - 2, (int) at);
        return mix(stops[i], stops[i + 1], at - i);
    }

    private static MutableComponent siteText(Appearance appearance, UUID owner, String text, int colour, int offset, boolean animate) {
        int family = appearance.prefixFamily(), flags = appearance.prefixStyles();
        int[] stops = appearance.prefixStops();
        long time = System.currentTimeMillis();
        int[] chars = text.codePoints().toArray();
        MutableComponent out = Component.m_237119_();
        boolean wide = family == FAMILY_WIDE;
        Style plain = Style.f_131099_;
        // Fewer than two stops, or animation turned off, gives every glyph one unmarked style in
        // the given colour.
        if (!animate || stops.length < 2) {
            Style node = siteStyle(colour, family, flags);
            for (int i = 0; i < chars.length; i++) {
                // The padding spaces use the default style and carry no marker, and glyph indices
                // skip them, so the gradient does not count them.
                if (wide && i > 0) out.m_7220_(Component.m_237113_(" ").m_130948_(plain));
                out.m_7220_(Component.m_237113_(new String(Character.toChars(chars[i]))).m_130948_(node));
            }
            return out;
        }
        for (int i = 0; i < chars.length; i++) {
            if (wide && i > 0) out.m_7220_(Component.m_237113_(" ").m_130948_(plain));
            // offset moves the glyph's position in the gradient and in its marker, so a later run
            // of text can carry on the prefix's colours.
            out.m_7220_(Component.m_237113_(new String(Character.toChars(chars[i]))).m_130948_(mark(siteStyle(flow(stops, i + offset, time), family, flags), owner, i + offset, chars.length)));
        }
        return out;
    }

    public static Style style(int colour, int font) {
        Style style = Style.f_131099_.m_131148_(TextColor.m_131266_(colour & 0x00FFFFFF));
        return switch (font) {
            // FONT_BOLD and FONT_UNIFORM both select the uniform font, and FONT_BOLD_ITALIC adds
            // italic to it; no case sets real bold.
            case FONT_BOLD -> style.m_131150_(FONT_SMOOTH);
            case FONT_ITALIC -> style.m_131155_(true);
            case FONT_BOLD_ITALIC -> style.m_131155_(true).m_131150_(FONT_SMOOTH);
            case FONT_UNDERLINE -> style.m_131162_(true);
            case FONT_UNIFORM -> style.m_131150_(FONT_SMOOTH);
            default -> style;
        };
    }

    private static int mix(int a, int b, float t) {
        // Each channel is interpolated separately and rounded. For example, mix(0xFF0000,
        // 0x0000FF, 0.5) gives red round(127.5) = 128 and blue 128, which is 0x800080. t is
        // clamped first, so out-of-range inputs give an end colour.
        t = Mth.m_14036_(t, 0, 1);
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (g << 8) | bl;
    }

    private static int colourAt(Appearance appearance, int index, int length, long time) {
        int a = appearance.prefixColor() & 0x00FFFFFF;
        int b = appearance.prefixColor2() & 0x00FFFFFF;
        float t = length > 1 ? index / (float) (length - 1) : 0;
        return switch (appearance.prefixEffect()) {
            case EFFECT_GRADIENT -> mix(a, b, t);
            case EFFECT_RAINBOW -> Mth.m_14169_((time / 25 + index * 40L) % 360 / 360f, 0.85f, 1f);
            case EFFECT_SHIMMER -> mix(a, b, 0.5f + 0.5f * Mth.m_14031_(time % 1256637 / 200f + index * 0.9f));
            default -> a;
        };
    }

    public static MutableComponent tag(Appearance appearance) {
        return tag(appearance, null);
    }

    public static MutableComponent tag(Appearance appearance, UUID owner) {
        if (!has(appearance)) return Component.m_237119_();
        String text = appearance.prefix();
        // Family-based prefixes always go through the stop path with offset 0, whatever
        // prefixEffect() holds.
        if (appearance.prefixFamily() >= 0) return siteText(appearance, owner, text, appearance.prefixColor(), 0, true);
        int font = appearance.prefixFont();
        // A solid prefix is one component with no marker, since its colour never changes.
        if (appearance.prefixEffect() == EFFECT_SOLID) {
            return Component.m_237113_(text).m_130948_(style(appearance.prefixColor(), font));
        }
        long time = System.currentTimeMillis();
        int[] glyphs = text.codePoints().toArray();
        MutableComponent out = Component.m_237119_();
        // Each glyph is coloured for the build time. It gets a marker only when owner is non-null;
        // tag(appearance) passes null, so its colours stay fixed.
        for (int i = 0; i < glyphs.length; i++) {
            int colour = colourAt(appearance, i, glyphs.length, time);
            out.m_7220_(Component.m_237113_(new String(Character.toChars(glyphs[i]))).m_130948_(mark(style(colour, font), owner, i, glyphs.length)));
        }
        return out;
    }

    public static MutableComponent decorate(Appearance appearance, Component name) {
        return decorate(appearance, null, name);
    }

    public static MutableComponent decorate(Appearance appearance, UUID owner, Component name) {
        if (!has(appearance)) return name.m_6881_();
        Component shown = name;
        // With a family and nickGradient set, the name's text is rebuilt as a gradient that
        // continues from the prefix; its own styling is not kept.
        if (appearance.prefixFamily() >= 0 && appearance.nickGradient()) shown = siteNick(appearance, owner, name.getString());
        return Component.m_237119_().m_7220_(tag(appearance, owner)).m_7220_(Component.m_237113_(" ")).m_7220_(shown);
    }

    public static Component nick(Appearance appearance, UUID owner, String name) {
        // Any other case returns the name as plain unstyled text.
        if (!has(appearance) || appearance.prefixFamily() < 0 || !appearance.nickGradient()) return Component.m_237113_(name);
        return siteNick(appearance, owner, name);
    }

    private static Component siteNick(Appearance appearance, UUID owner, String name) {
        int[] stops = appearance.prefixStops().length == 0 ? new int[]{appearance.prefixColor() & 0x00FFFFFF} : appearance.prefixStops();
        long time = System.currentTimeMillis();
        // One more than the prefix's glyph count, which accounts for the space decorate() puts
        // after the prefix. For a three-glyph prefix, the name's first glyph takes gradient
        // position 4.
        int offset = appearance.prefix().codePointCount(0, appearance.prefix().length()) + 1;
        int[] chars = name.codePoints().toArray();
        MutableComponent out = Component.m_237119_();
        for (int i = 0; i < chars.length; i++) {
            // siteNick applies the same empty-stops fallback as live() before calling flow(), so
            // the stop array is never empty here.
            out.m_7220_(Component.m_237113_(new String(Character.toChars(chars[i]))).m_130948_(mark(Style.f_131099_.m_131148_(TextColor.m_131266_(flow(stops, i + offset, time))), owner, i + offset, chars.length)));
        }
        return out;
    }
}
