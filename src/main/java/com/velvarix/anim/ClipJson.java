/*
 * Turns clip JSON text into a Clip and throws IllegalArgumentException, mostly prefixed with the
 * clip id, when the input breaks a rule. parse checks the top-level timing fields first, then
 * builds the bone-by-channel track grid through track, then collects sound and particle events and
 * sorts them by time. The str, num and bool helpers fall back to a default when a key is absent or
 * JSON null, and vec fills missing components with zero.
 */
package com.velvarix.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Parses clip JSON into a {@link Clip}, validating it on the way.
 *  Errors name the clip so a bad file is findable. */
public final class ClipJson {

    /** Lowercase letters, digits and underscores, at most 32. */
    static final Pattern ID = Pattern.compile("[a-z0-9_]{1,32}");

    private ClipJson() {}

    public static Clip parse(String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();

        String id = str(o, "id", null);
        // The id is checked first because every later error message starts with it.
        if (id == null || !ID.matcher(id).matches())
            throw new IllegalArgumentException("bad id " + id);
        float length = num(o, "length", 0f);
        // Length must be above 0.05 and at most 600 seconds; an absent length defaults to 0, so it
        // is rejected.
        if (length <= 0.05f || length > 600f)
            throw new IllegalArgumentException(id + ": bad length " + length);
        // Absent or null gives -1, which Clip.loops reads as play once.
        float loopStart = o.has("loopStart") && !o.get("loopStart").isJsonNull()
                ? o.get("loopStart").getAsFloat() : -1f;
        // Any negative loopStart passes, while one at or past the end is rejected; for example, 4
        // with a length of 4 throws.
        if (loopStart >= length)
            throw new IllegalArgumentException(id + ": loopStart must be before the end");

        Clip.Track[][] tracks = new Clip.Track[Clip.BONES.length][Clip.CHANNELS.length];
        if (o.has("bones")) {
            for (Map.Entry<String, JsonElement> be : o.getAsJsonObject("bones").entrySet()) {
                int bone = Clip.bone(be.getKey());
                if (bone < 0)
                    throw new IllegalArgumentException(id + ": unknown bone " + be.getKey());
                for (Map.Entry<String, JsonElement> ce : be.getValue().getAsJsonObject().entrySet()) {
                    int ch = Clip.channel(ce.getKey());
                    if (ch < 0)
                        throw new IllegalArgumentException(id + ": unknown channel " + ce.getKey());
                    tracks[bone][ch] = track(id, ce.getValue().getAsJsonArray(), length);
                }
            }
        }

        List<Clip.Event> events = new ArrayList<>();
        if (o.has("events")) {
            for (JsonElement el : o.getAsJsonArray("events")) {
                JsonObject e = el.getAsJsonObject();
                float t = num(e, "t", 0f);
                // When an event has both keys, sound wins; an event with neither key is skipped.
                if (e.has("sound")) {
                    events.add(new Clip.Event(t, Clip.Event.SOUND, e.get("sound").getAsString(),
                            num(e, "volume", 1f), num(e, "pitch", 1f), num(e, "spread", 0.05f),
                            0, 0, 0, 0, 0, 0, 0, 0, 0));
                } else if (e.has("particle")) {
                    // An unknown bone name maps to -1 and is clamped to 0, the root bone; count is
                    // truncated and then clamped to 1..64, so 2.9 becomes 2 and 100 becomes 64.
                    int bone = Math.max(0, Clip.bone(str(e, "bone", "head")));
                    float[] off = vec(e, "offset");
                    float[] spread = vec(e, "spread");
                    events.add(new Clip.Event(t, Clip.Event.PARTICLE, e.get("particle").getAsString(),
                            0, 0, 0, bone, off[0], off[1], off[2],
                            Math.max(1, Math.min(64, (int) num(e, "count", 1f))),
                            spread[0], spread[1], spread[2], num(e, "speed", 0.02f)));
                }
            }
        }
        // List.sort is stable, so events sharing a time keep their file order; Clip expects events
        // in ascending time order.
        events.sort((a, b) -> Float.compare(a.t, b.t));

        // Defaults: the name falls back to the id, the page to social, and thumb to mid-clip (a
        // length of 4 gives 2 seconds); hideItems defaults to true.
        return new Clip(id, str(o, "name", id), str(o, "desc", ""), str(o, "page", "social"),
                (int) num(o, "order", 0f), length, loopStart,
                num(o, "blendIn", 0.2f), num(o, "blendOut", 0.3f), num(o, "thumb", length / 2f),
                bool(o, "headFree", false), bool(o, "hideItems", true),
                tracks, events.toArray(new Clip.Event[0]));
    }

    private static Clip.Track track(String id, JsonArray rows, float length) {
        int n = rows.size();
        float[] t = new float[n];
        float[] v = new float[n * 3];
        byte[] ease = new byte[n];
        // Equal times pass and only a decrease throws; because last starts at -1, a first key
        // below -1 also throws.
        float last = -1f;
        for (int i = 0; i < n; i++) {
            JsonArray r = rows.get(i).getAsJsonArray();
            t[i] = r.get(0).getAsFloat();
            if (t[i] < last)
                throw new IllegalArgumentException(id + ": keys out of order at " + t[i]);
            last = t[i];
            v[i * 3] = r.get(1).getAsFloat();
            v[i * 3 + 1] = r.get(2).getAsFloat();
            v[i * 3 + 2] = r.get(3).getAsFloat();
            // The fifth column is optional and defaults to ease 0; a negative result from Rig.ease
            // marks an unknown name.
            int e = r.size() > 4 ? Rig.ease(r.get(4).getAsString()) : 0;
            if (e < 0)
                throw new IllegalArgumentException(id + ": unknown ease " + r.get(4));
            ease[i] = (byte) e;
        }
        return new Clip.Track(t, v, ease);
    }

    private static String str(JsonObject o, String k, String def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : def;
    }

    private static float num(JsonObject o, String k, float def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : def;
    }

    private static boolean bool(JsonObject o, String k, boolean def) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsBoolean() : def;
    }

    /**
     * A short array leaves trailing zeros and extra entries are ignored; for example, [0.1] gives
     * 0.1, 0, 0.
     */
    private static float[] vec(JsonObject o, String k) {
        float[] out = new float[3];
        if (o.has(k) && o.get(k).isJsonArray()) {
            JsonArray a = o.getAsJsonArray(k);
            for (int i = 0; i < 3 && i < a.size(); i++) out[i] = a.get(i).getAsFloat();
        }
        return out;
    }
}
