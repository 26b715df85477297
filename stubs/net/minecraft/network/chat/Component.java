// Stand-in for the host: net.minecraft.network.chat.Component, styled text built from contents and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import java.util.List;
import java.util.Optional;

public interface Component extends Message, FormattedText {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    /** A deep copy of contents, style and siblings. */
    default MutableComponent m_6881_() { return MutableComponent.copyOf(this); }

    /** A copy of the contents alone. */
    default MutableComponent m_6879_() { return MutableComponent.m_237204_(m_214077_()); }

    FormattedCharSequence m_7532_();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    @Override
    default <T> Optional<T> m_5655_(ContentConsumer<T> consumer) {
        Optional<T> r = m_214077_().m_5655_(consumer);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_5655_(consumer);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> m_7451_(StyledContentConsumer<T> consumer, Style style) {
        Style mine = m_7383_().m_131146_(style);
        Optional<T> r = m_214077_().m_7451_(consumer, mine);
        if (r.isPresent()) return r;
        for (Component sibling : m_7360_()) {
            r = sibling.m_7451_(consumer, mine);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    static MutableComponent m_237113_(String text) { return MutableComponent.m_237204_(new LiteralContents(text)); }

    static MutableComponent m_237115_(String key) { return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0])); }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, new Object[0]));
    }

    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent m_237117_(String name) { return MutableComponent.m_237204_(new KeybindContents(name)); }

    static MutableComponent m_237119_() { return MutableComponent.m_237204_(ComponentContents.f_237124_); }

    /** Components to and from their JSON text, as the host writes them. */
    class Serializer {
        public static String m_130703_(Component c) { return toJson(c).toString(); }

        public static MutableComponent m_130701_(String json) {
            return json == null ? null : fromJson(JsonParser.parseString(json));
        }

        private static JsonElement toJson(Component c) {
            JsonObject o = new JsonObject();
            ComponentContents contents = c.m_214077_();
            if (contents instanceof TranslatableContents t) {
                o.addProperty("translate", t.m_237508_());
                if (t.m_264577_() != null) o.addProperty("fallback", t.m_264577_());
                if (t.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object a : t.m_237523_()) {
                        if (a instanceof Component ac) with.add(toJson(ac));
                        else if (a instanceof Number n) with.add(new JsonPrimitive(n));
                        else if (a instanceof Boolean b) with.add(new JsonPrimitive(b));
                        else with.add(String.valueOf(a));
                    }
                    o.add("with", with);
                }
            } else if (contents instanceof KeybindContents k) {
                o.addProperty("keybind", k.m_237356_());
            } else {
                // Contents other than translatable or keybind are written as plain text, empty
                // unless literal, whereas the host also writes score, selector and NBT contents
                // under their own keys.
                o.addProperty("text", contents instanceof LiteralContents l ? l.text() : "");
            }
            writeStyle(c.m_7383_(), o);
            if (!c.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component s : c.m_7360_()) extra.add(toJson(s));
                o.add("extra", extra);
            }
            return o;
        }

        private static void writeStyle(Style s, JsonObject o) {
            if (s.m_131135_() != null) o.addProperty("color", s.m_131135_().m_131274_());
            if (s.boldRaw() != null) o.addProperty("bold", s.boldRaw());
            if (s.italicRaw() != null) o.addProperty("italic", s.italicRaw());
            if (s.underlinedRaw() != null) o.addProperty("underlined", s.underlinedRaw());
            if (s.strikethroughRaw() != null) o.addProperty("strikethrough", s.strikethroughRaw());
            if (s.obfuscatedRaw() != null) o.addProperty("obfuscated", s.obfuscatedRaw());
            if (s.m_131189_() != null) o.addProperty("insertion", s.m_131189_());
            if (s.fontRaw() != null) o.addProperty("font", s.fontRaw().toString());
            if (s.m_131182_() != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.m_131182_().m_130622_().m_130649_());
                click.addProperty("value", s.m_131182_().m_130623_());
                o.add("clickEvent", click);
            }
            // Only the hover action f_130831_ is written in this stub, so hover events of the
            // host's other actions are dropped, while the host writes those as well.
            Component hoverText = s.m_131186_() == null ? null : s.m_131186_().m_130823_(HoverEvent.Action.f_130831_);
            if (hoverText != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", HoverEvent.Action.f_130831_.m_130811_());
                hover.add("contents", toJson(hoverText));
                o.add("hoverEvent", hover);
            }
        }

        private static MutableComponent fromJson(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent out = null;
                for (JsonElement e : json.getAsJsonArray()) {
                    MutableComponent part = fromJson(e);
                    if (out == null) out = part;
                    else out.m_7220_(part);
                }
                // An empty array gives an empty component in this stub, whereas the host throws a
                // JsonParseException for it.
                return out == null ? m_237119_() : out;
            }
            JsonObject o = json.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) c = m_237113_(o.get("text").getAsString());
            else if (o.has("translate")) {
                Object[] args = new Object[0];
                if (o.has("with")) {
                    JsonArray with = o.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int k = 0; k < args.length; k++) {
                        JsonElement a = with.get(k);
                        args[k] = a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() ? a.getAsNumber()
                                : a.isJsonPrimitive() && a.getAsJsonPrimitive().isBoolean() ? (Object) a.getAsBoolean()
                                : fromJson(a);
                    }
                }
                c = m_264642_(o.get("translate").getAsString(), o.has("fallback") ? o.get("fallback").getAsString() : null, args);
            } else if (o.has("keybind")) c = m_237117_(o.get("keybind").getAsString());
            else throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            Style s = Style.f_131099_;
            if (o.has("color")) s = s.m_131148_(TextColor.m_131268_(o.get("color").getAsString()));
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) s = s.m_178524_(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) s = s.m_131138_(o.get("insertion").getAsString());
            if (o.has("font")) s = s.m_131150_(new ResourceLocation(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                JsonObject click = o.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.m_130645_(click.get("action").getAsString());
                // Any known action is kept, unlike the host, which also drops actions it marks as
                // not allowed from a server.
                if (action != null) s = s.m_131142_(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Only f_130831_ with a contents key is read in this stub, while the host also
                // reads its other hover actions and the older value form.
                if (HoverEvent.Action.f_130831_.m_130811_().equals(hover.get("action").getAsString()) && hover.has("contents"))
                    s = s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, fromJson(hover.get("contents"))));
            }
            c.m_6270_(s);
            if (o.has("extra")) for (JsonElement e : o.getAsJsonArray("extra")) c.m_7220_(fromJson(e));
            return c;
        }
    }
}
