package com.velvarix.client.cinema;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A cinematic script parsed from JSON: camera shots, actor moves, props, sound,
 * voice, captions, cards, grading and world changes, all keyed by time in
 * seconds. Every track except {@code length} may be absent.
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaScript {

    /** A camera keyframe: position, target, {@code fov} (defaults to 60), {@code roll} and {@code focus}. */
    public record Key(float t, double x, double y, double z, double tx, double ty, double tz, float fov, float roll, float focus) {}

    /**
     * A camera shot from {@code t0} to {@code t1}. {@code in} names how it
     * opens (default {@code cut}) and {@code inLen} how long that takes;
     * {@code ease} picks the key easing (default {@code io}). {@code hand},
     * {@code steady}, {@code dof}, {@code follow}, {@code track} and {@code on}
     * are passed on to the player.
     */
    public static final class Shot {
        public float t0, t1;
        public String in = "cut"; public float inLen; public String ease = "io";
        public float hand; public String follow, track, on;
        public float dof = 1, steady;
        public final List<Key> keys = new ArrayList<>();
    }

    /**
     * An actor move key. {@code look} is a named look target, {@code lookAt}
     * an absolute point {@code [x,y,z]}; only one of them is set. A {@code cut}
     * key is jumped to rather than interpolated into.
     */
    public record Move(float t, double x, double y, double z, float yaw,
                       String clip, boolean loop, boolean visible, boolean cut, String item, String look, double[] lookAt,
                       String off, float rate, String on) {}

    public record Actor(String id, String skin, int face, float scale) {}

    /** A prop keyframe: position, rotation, scale (sy and sz default to sx) and a {@code cut} flag. */
    public record PropKey(float t, double x, double y, double z, float yaw, float pitch, float roll,
                          float sx, float sy, float sz, boolean cut) {}

    /**
     * A keyframed object of {@code type} (default {@code block}) showing
     * {@code what} (default stone) between {@code t0} and {@code t1};
     * {@code extra} holds any further settings from the script.
     */
    public static final class Prop {
        public String id; public String type; public String what;
        public float t0 = -1, t1 = 1e9f;
        public JsonObject extra = new JsonObject();
        public final List<PropKey> keys = new ArrayList<>();
    }

    /** A subtitle: a {@code key} to the text, shown from {@code t0} to {@code t1}; {@code who} names the speaker. */
    public record Sub(float t0, float t1, String who, String key) {}

    /** A sound effect, one shot; {@code at} is a world position it is heard from, null for non-positional. */
    public record Sfx(float t, String id, float volume, float pitch, double[] at) {}

    /** A timed effect of {@code kind} with numeric {@code args}; {@code on} is its optional string argument. */
    public record Fx(float t0, float t1, String kind, double[] args, String on) {}

    /** One choice of a question: the {@code key} labels it, {@code jump} is the time it leads to (-1 if none). */
    public record Option(String key, float jump) {}

    /** A question at {@code t}: after {@code timeout} seconds (default 15) the {@code fallback} option is taken. */
    public record Ask(float t, float timeout, int fallback, List<Option> options) {}

    /** A jump in script time from {@code t} to {@code to}. */
    public record Jump(float t, float to) {}

    /** A weather/fog/sun key: {@code day} time, rain, thunder, fog distances and colours (the latter default to -1). */
    public record Env(float t, long day, float rain, float thunder, float fogNear, float fogFar, int fogColour, int skyColour) {}

    /** An anchor position from time {@code t}. */
    public record Base(float t, double x, double y, double z) {}

    /** A voice line played from {@code t} for {@code length} seconds; {@code who} names the speaker. */
    public record Voice(float t, String id, float volume, float length, String who) {
        /** Whether the line is playing at {@code time}. */
        public boolean speaking(float time) {
            // Both ends count, so a zero-length line is speaking only at exactly t.
            return time >= t && time <= t + length;
        }
    }

    /** A volume envelope for one cue: timed keys, smoothly interpolated, plus a {@code pitch}. */
    public record Envelope(String id, float[] times, float[] volumes, float pitch) {
        public float start() { return times[0]; }
        public float end() { return times[times.length - 1]; }
        public float volumeAt(float time) { return curve(times, volumes, time); }
    }

    /** A grading key with one value per {@link #GRADE} entry; a {@code snap} key is switched to, not blended. */
    public record GradeKey(float t, float[] values, boolean snap) {}

    /** A letterbox key. */
    public record BarKey(float t, float amount) {}

    /** A block state placed at a position at time {@code t}. */
    public record BlockSet(float t, int x, int y, int z, String state) {}

    /** A rig position key; a {@code cut} key flags a jump. */
    public record RigKey(float t, double x, double y, double z, float yaw, boolean cut) {}
    public record SwayKey(float t, float roll, float pitch, float heave) {}

    /** A moving group of blocks or a model: {@code box} is null unless the script gives six bounds. */
    public static final class Rig {
        public String id;
        public int[] box = new int[6];
        public double[] pivot = new double[3];
        public int water = Integer.MIN_VALUE;
        public float t0, t1;
        public float period = 7;
        public String model;
        public float yaw0, scale = 1;
        public boolean ocean;
        public final List<RigKey> keys = new ArrayList<>();
        public final List<SwayKey> sway = new ArrayList<>();
    }

    public final Map<String, Actor> actors = new LinkedHashMap<>();
    public final List<Shot> shots = new ArrayList<>();
    public final Map<String, List<Move>> moves = new LinkedHashMap<>();
    public final List<Prop> props = new ArrayList<>();
    public final List<Sub> subs = new ArrayList<>();
    public final List<Sfx> sfx = new ArrayList<>();
    public final List<Fx> fx = new ArrayList<>();
    public final List<Ask> asks = new ArrayList<>();
    public final List<Jump> jumps = new ArrayList<>();
    public final List<Env> env = new ArrayList<>();
    public final List<Base> bases = new ArrayList<>();
    public final List<Envelope> music = new ArrayList<>();
    public final List<Envelope> beds = new ArrayList<>();
    public final List<Voice> voice = new ArrayList<>();
    /** A caption: a {@code key} to the text, shown from {@code t0} to {@code t1} in {@code style}. */
    public record Caption(float t0, float t1, String key, String style) {}

    /** A title card of {@code kind}, shown from {@code t0} to {@code t1}, with its string {@code args}. */
    public record Card(float t0, float t1, String kind, String[] args) {}
    public final List<Caption> captions = new ArrayList<>();
    public final List<Card> cards = new ArrayList<>();
    public final List<GradeKey> grade = new ArrayList<>();
    public final List<BarKey> bars = new ArrayList<>();
    public final List<BlockSet> blocks = new ArrayList<>();
    public final List<Rig> rigs = new ArrayList<>();
    public float length;

    // --- parsing ----------------------------------------------------------

    private static float f(JsonArray a, int i) { return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsFloat() : 0f; }
    private static float f(JsonArray a, int i, float d) { return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsFloat() : d; }
    private static double d(JsonArray a, int i) { return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsDouble() : 0; }
    private static String s(JsonArray a, int i) { return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsString() : null; }
    private static boolean b(JsonArray a, int i, boolean d) { return i < a.size() && !a.get(i).isJsonNull() ? a.get(i).getAsFloat() > 0 : d; }

    private static String str(JsonObject o, String k, String dflt) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : dflt;
    }

    private static float num(JsonObject o, String k, float dflt) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsFloat() : dflt;
    }

    private static Envelope envelope(JsonArray a) {
        // Element 0 is the cue id, 1 the list of [time, volume] keys, 2 an optional pitch (default
        // 1).
        JsonArray keys = a.get(1).getAsJsonArray();
        // A cue with no keys gives null and is dropped, since start, end and curve all read times[0].
        if (keys.isEmpty()) return null;
        float[] t = new float[keys.size()], v = new float[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            t[i] = f(keys.get(i).getAsJsonArray(), 0);
            v[i] = f(keys.get(i).getAsJsonArray(), 1);
        }
        return new Envelope(s(a, 0), t, v, f(a, 2, 1f));
    }

    public static CinemaScript parse(String text) {
        JsonObject o = JsonParser.parseString(text).getAsJsonObject();
        CinemaScript c = new CinemaScript();
        // length is the one required track; without it parsing fails.
        c.length = o.get("length").getAsFloat();
        if (o.has("actors")) for (var e : o.getAsJsonObject("actors").entrySet()) {
            JsonObject a = e.getValue().getAsJsonObject();
            c.actors.put(e.getKey(), new Actor(e.getKey(), str(a, "skin", null),
                    (int) num(a, "face", 0), num(a, "scale", 1f)));
        }

        if (o.has("shots")) for (JsonElement e : o.getAsJsonArray("shots")) {
            JsonObject so = e.getAsJsonObject();
            Shot shot = new Shot();
            // A shot with no t1 lasts one second from its start.
            shot.t0 = num(so, "t0", 0f); shot.t1 = num(so, "t1", shot.t0 + 1f);
            shot.in = str(so, "in", "cut"); shot.inLen = num(so, "inLen", 0f);
            shot.ease = str(so, "ease", "io"); shot.hand = num(so, "hand", 0f);
            shot.follow = str(so, "follow", null);
            shot.track = str(so, "track", null);
            shot.dof = num(so, "dof", 1f); shot.steady = num(so, "steady", 0f);
            shot.on = str(so, "on", null);
            // keys is required for every shot, even one that is then dropped for being empty.
            for (JsonElement k : so.getAsJsonArray("keys")) {
                JsonArray a = k.getAsJsonArray();
                shot.keys.add(new Key(f(a, 0), d(a, 1), d(a, 2), d(a, 3), d(a, 4), d(a, 5),
                        d(a, 6), f(a, 7, 60f), f(a, 8), f(a, 9)));
            }
            // Keyless shots are dropped, so every shot in the list has at least one key.
            if (!shot.keys.isEmpty()) c.shots.add(shot);
        }
        // shotAt depends on this order; the sort is stable, so shots with the same t0 keep their
        // script order.
        c.shots.sort((p, q) -> Float.compare(p.t0, q.t0));

        if (o.has("moves")) for (var e : o.getAsJsonObject("moves").entrySet()) {
            List<Move> list = new ArrayList<>();
            for (JsonElement k : e.getValue().getAsJsonArray()) {
                JsonArray a = k.getAsJsonArray();
                String look = null; double[] lookAt = null;
                // Element 10 is either a point array for lookAt or a name for look, so at most one
                // is ever set.
                if (a.size() > 10 && !a.get(10).isJsonNull()) {
                    if (a.get(10).isJsonArray()) { JsonArray l = a.get(10).getAsJsonArray();
                        lookAt = new double[]{d(l, 0), d(l, 1), d(l, 2)}; }
                    else look = a.get(10).getAsString();
                }
                list.add(new Move(f(a, 0), d(a, 1), d(a, 2), d(a, 3), f(a, 4),
                        s(a, 5), b(a, 6, false), b(a, 7, true), b(a, 8, false), s(a, 9), look, lookAt, s(a, 11), f(a, 12, 1f), s(a, 13)));
            }
            // Sorted so moveAt can walk forward to the key that owns a time.
            list.sort((x, y) -> Float.compare(x.t(), y.t()));
            c.moves.put(e.getKey(), list);
        }

        if (o.has("props")) for (JsonElement e : o.getAsJsonArray("props")) {
            JsonObject po = e.getAsJsonObject();
            Prop p = new Prop();
            // Unnamed props are named by their place in the kept list, so a dropped keyless prop
            // does not use up a number.
            p.id = str(po, "id", "prop" + c.props.size());
            p.type = str(po, "type", "block"); p.what = str(po, "what", "minecraft:stone");
            p.t0 = num(po, "t0", -1f); p.t1 = num(po, "t1", 1e9f);
            if (po.has("extra")) p.extra = po.getAsJsonObject("extra");
            for (JsonElement k : po.getAsJsonArray("keys")) {
                JsonArray a = k.getAsJsonArray();
                // Scale defaults to 1; a single scale value applies to all three axes.
                float sx = f(a, 7, 1f);
                p.keys.add(new PropKey(f(a, 0), d(a, 1), d(a, 2), d(a, 3), f(a, 4), f(a, 5),
                        f(a, 6), sx, f(a, 8, sx), f(a, 9, sx), b(a, 10, false)));
            }
            if (!p.keys.isEmpty()) c.props.add(p);
        }

        if (o.has("subs")) for (JsonElement e : o.getAsJsonArray("subs")) {
            JsonArray a = e.getAsJsonArray();
            c.subs.add(new Sub(f(a, 0), f(a, 1), s(a, 2), s(a, 3)));
        }

        if (o.has("sfx")) for (JsonElement e : o.getAsJsonArray("sfx")) {
            JsonArray a = e.getAsJsonArray();
            // A position is used only when three coordinates follow and the first is not null.
            double[] at = a.size() >= 7 && !a.get(4).isJsonNull() ? new double[]{d(a, 4), d(a, 5), d(a, 6)} : null;
            c.sfx.add(new Sfx(f(a, 0), s(a, 1), f(a, 2), f(a, 3, 1f), at));
        }
        if (o.has("fx")) for (JsonElement e : o.getAsJsonArray("fx")) {
            JsonArray a = e.getAsJsonArray();
            String on = null; java.util.List<Double> nums = new java.util.ArrayList<>();
            // From element 3 on, numbers go in order to args and a string sets on; with several
            // strings the last one wins.
            for (int i = 3; i < a.size(); i++) {
                JsonElement x = a.get(i);
                if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isString()) on = x.getAsString();
                else nums.add(x.isJsonNull() ? 0.0 : x.getAsDouble());
            }
            double[] args = new double[nums.size()];
            for (int i = 0; i < args.length; i++) args[i] = nums.get(i);
            c.fx.add(new Fx(f(a, 0), f(a, 1), s(a, 2), args, on));
        }
        if (o.has("asks")) for (JsonElement e : o.getAsJsonArray("asks")) {
            JsonArray a = e.getAsJsonArray();
            java.util.List<Option> opts = new java.util.ArrayList<>();
            // Each option from element 3 is [key, jump]; the fallback index is not checked against
            // the option count.
            for (int i = 3; i < a.size(); i++) { JsonArray opt = a.get(i).getAsJsonArray();
                opts.add(new Option(s(opt, 0), f(opt, 1, -1f))); }
            c.asks.add(new Ask(f(a, 0), f(a, 1, 15f), (int) f(a, 2), opts));
        }
        if (o.has("jumps")) for (JsonElement e : o.getAsJsonArray("jumps")) {
            JsonArray a = e.getAsJsonArray();
            c.jumps.add(new Jump(f(a, 0), f(a, 1)));
        }

        if (o.has("env")) for (JsonElement e : o.getAsJsonArray("env")) {
            JsonArray a = e.getAsJsonArray();
            // Fog distances default to -1 and so do fog and sky colours when missing or null.
            c.env.add(new Env(f(a, 0), (long) d(a, 1), f(a, 2), f(a, 3), f(a, 4, -1f),
                    f(a, 5, -1f), a.size() > 6 && !a.get(6).isJsonNull() ? (int) d(a, 6) : -1,
                    a.size() > 7 && !a.get(7).isJsonNull() ? (int) d(a, 7) : -1));
        }

        if (o.has("bases")) for (JsonElement e : o.getAsJsonArray("bases")) {
            JsonArray a = e.getAsJsonArray();
            c.bases.add(new Base(f(a, 0), d(a, 1), d(a, 2), d(a, 3)));
        }

        if (o.has("voice")) for (JsonElement e : o.getAsJsonArray("voice")) {
            JsonArray a = e.getAsJsonArray();
            c.voice.add(new Voice(f(a, 0), s(a, 1), f(a, 2, 1f), f(a, 3), s(a, 4)));
        }

        if (o.has("music")) for (JsonElement e : o.getAsJsonArray("music")) {
            Envelope cue = envelope(e.getAsJsonArray());
            if (cue != null) c.music.add(cue);
        }

        if (o.has("beds")) for (JsonElement e : o.getAsJsonArray("beds")) {
            Envelope cue = envelope(e.getAsJsonArray());
            if (cue != null) c.beds.add(cue);
        }

        if (o.has("captions")) for (JsonElement e : o.getAsJsonArray("captions")) {
            JsonArray a = e.getAsJsonArray();
            c.captions.add(new Caption(f(a, 0), f(a, 1), s(a, 2), s(a, 3)));
        }
        if (o.has("cards")) for (JsonElement e : o.getAsJsonArray("cards")) {
            JsonArray a = e.getAsJsonArray();
            // Each element from 3 becomes a card argument, null where the script has null.
            String[] args = new String[Math.max(0, a.size() - 3)];
            for (int i = 3; i < a.size(); i++) args[i - 3] = s(a, i);
            c.cards.add(new Card(f(a, 0), f(a, 1), s(a, 2), args));
        }

        if (o.has("grade")) for (JsonElement e : o.getAsJsonArray("grade")) {
            JsonArray a = e.getAsJsonArray();
            // Element 1 is an object of named grade values; names not in GRADE are ignored and
            // missing ones keep their default.
            JsonObject g = a.get(1).getAsJsonObject();
            // Cloned so filling v never changes the shared defaults.
            float[] v = GRADE_DEFAULT.clone();
            for (int i = 0; i < GRADE.length; i++) v[i] = num(g, GRADE[i], v[i]);
            c.grade.add(new GradeKey(f(a, 0), v, b(a, 2, false)));
        }
        // gradeAt depends on this order.
        c.grade.sort((p, q) -> Float.compare(p.t(), q.t()));

        if (o.has("bars")) for (JsonElement e : o.getAsJsonArray("bars")) {
            JsonArray a = e.getAsJsonArray();
            c.bars.add(new BarKey(f(a, 0), f(a, 1)));
        }

        if (o.has("rigs")) for (JsonElement e : o.getAsJsonArray("rigs")) {
            JsonObject ro = e.getAsJsonObject();
            Rig r = new Rig();
            r.id = str(ro, "id", "rig" + c.rigs.size());
            JsonArray box = ro.has("box") && ro.get("box").isJsonArray() ? ro.getAsJsonArray("box") : null;
            // Any box that is not exactly six numbers leaves box null.
            if (box != null && box.size() == 6) {
                for (int i = 0; i < 6; i++) r.box[i] = box.get(i).getAsInt();
            } else r.box = null;
            if (ro.has("model")) r.model = ro.get("model").getAsString();
            r.yaw0 = num(ro, "yaw0", 0f); r.scale = num(ro, "scale", 1f);
            r.ocean = ro.has("ocean") && ro.get("ocean").getAsBoolean();
            // pivot is required and must have at least three numbers.
            JsonArray pv = ro.getAsJsonArray("pivot");
            for (int i = 0; i < 3; i++) r.pivot[i] = pv.get(i).getAsDouble();
            if (ro.has("water")) r.water = ro.get("water").getAsInt();
            r.t0 = num(ro, "t0", 0f); r.t1 = num(ro, "t1", 1e9f);
            r.period = num(ro, "period", 7f);
            for (JsonElement k : ro.getAsJsonArray("keys")) {
                JsonArray a = k.getAsJsonArray();
                r.keys.add(new RigKey(f(a, 0), d(a, 1), d(a, 2), d(a, 3), f(a, 4), b(a, 5, false)));
            }
            if (ro.has("sway")) for (JsonElement k : ro.getAsJsonArray("sway")) {
                JsonArray a = k.getAsJsonArray();
                r.sway.add(new SwayKey(f(a, 0), f(a, 1), f(a, 2), f(a, 3)));
            }
            // Keys and sway are sorted for the player; a rig with no keys is dropped after that.
            r.keys.sort((p, q) -> Float.compare(p.t(), q.t()));
            r.sway.sort((p, q) -> Float.compare(p.t(), q.t()));
            if (!r.keys.isEmpty()) c.rigs.add(r);
        }

        if (o.has("blocks")) for (JsonElement e : o.getAsJsonArray("blocks")) {
            JsonArray a = e.getAsJsonArray();
            c.blocks.add(new BlockSet(f(a, 0), (int) d(a, 1), (int) d(a, 2), (int) d(a, 3), s(a, 4)));
        }
        // Block changes are ordered by time; the sort is stable, so same-time changes keep script
        // order.
        c.blocks.sort((p, q) -> Float.compare(p.t(), q.t()));
        return c;
    }

    // --- evaluation ---------------------------------------------------

    /** Smooth between sorted samples — smoothstep easing, holding at the ends. */
    static float curve(float[] t, float[] v, float time) {
        if (time <= t[0]) return v[0];
        for (int i = 1; i < t.length; i++) {
            if (time <= t[i]) {
                // The max(1e-4) floor keeps two keys at the same time from dividing by zero; with
                // equal times k jumps to the far value as soon as time passes them.
                float k = (time - t[i - 1]) / Math.max(1e-4f, t[i] - t[i - 1]);
                // Smoothstep 3k²−2k³: k = 0.5 stays 0.5, k = 0.25 becomes 0.15625, so the curve
                // eases out of and into each key.
                k = k * k * (3 - 2 * k);
                return v[i - 1] + (v[i] - v[i - 1]) * k;
            }
        }
        return v[v.length - 1];
    }

    /** The shot that owns {@code t} (the last one at-or-before it), the first shot before that, or null if there are none. */
    public Shot shotAt(float t) {
        Shot found = null;
        // Relies on shots being sorted by t0 in parse; the break stops at the first shot that
        // starts after t.
        for (Shot s : shots) { if (s.t0 <= t) found = s; else break; }
        // A time before the first shot still gets the first shot, so a player is never left
        // without a camera while any shot exists.
        return found != null ? found : shots.isEmpty() ? null : shots.get(0);
    }

    /** The shot that follows {@code s}, or null at the end of the cut. */
    public Shot shotAfter(Shot s) {
        int i = shots.indexOf(s);
        return i >= 0 && i + 1 < shots.size() ? shots.get(i + 1) : null;
    }

    /** Grading amounts at {@code t} into {@code out}: blended, or snapped. */
    public float[] gradeAt(float t, float[] out) {
        // Copies only out.length values, so out must not be longer than GRADE_DEFAULT.
        if (grade.isEmpty()) { System.arraycopy(GRADE_DEFAULT, 0, out, 0, out.length); return out; }
        int i = 0;
        while (i + 1 < grade.size() && grade.get(i + 1).t() <= t) i++;
        GradeKey a = grade.get(i), b = i + 1 < grade.size() ? grade.get(i + 1) : null;
        // A snap key on the far side holds the earlier values until its time is reached, then
        // switches at once with no blend.
        if (b == null || b.snap() || t <= a.t()) { System.arraycopy(a.values(), 0, out, 0, out.length); return out; }
        float k = (t - a.t()) / Math.max(1e-4f, b.t() - a.t());
        k = k * k * (3 - 2 * k);
        // Every grade key holds GRADE.length values, so out must be no longer than that.
        for (int j = 0; j < out.length; j++) out[j] = a.values()[j] + (b.values()[j] - a.values()[j]) * k;
        return out;
    }

    /** Letterbox amount at {@code t}, interpolated between bar keys; 1 if there are none. */
    public float barsAt(float t) {
        if (bars.isEmpty()) return 1f;
        int i = 0;
        while (i + 1 < bars.size() && bars.get(i + 1).t() <= t) i++;
        BarKey a = bars.get(i), b = i + 1 < bars.size() ? bars.get(i + 1) : a;
        // Past the last key, or before the first, the nearest key's amount is held.
        if (b == a || t <= a.t()) return a.amount();
        float k = (t - a.t()) / Math.max(1e-4f, b.t() - a.t());
        k = k * k * (3 - 2 * k);
        return a.amount() + (b.amount() - a.amount()) * k;
    }

    /**
     * The weather key at {@code t}: fills {@code blend} = {rain, thunder,
     * fogNear, fogFar, 0} and returns the key; null if the script has no env key.
     */
    public Env envAt(float t, float[] blend) {
        if (env.isEmpty()) return null;
        int i = 0;
        while (i + 1 < env.size() && env.get(i + 1).t() <= t) i++;
        Env a = env.get(i);
        // blend[4] is always 0 here; callers read the blend between keys from envNext.
        blend[0] = a.rain(); blend[1] = a.thunder(); blend[2] = a.fogNear(); blend[3] = a.fogFar(); blend[4] = 0f;
        return a;
    }

    /** The env key after {@code a}, or {@code a} itself if it is the last or unknown. */
    public Env envNext(Env a) {
        int i = env.indexOf(a);
        return i >= 0 && i + 1 < env.size() ? env.get(i + 1) : a;
    }

    /**
     * An actor's pose at {@code t}: fills {pos[3], yaw} and returns the active
     * move, or null if the actor has no track.
     */
    public Move moveAt(String actor, float t, double[] pos, float[] yaw) {
        List<Move> track = moves.get(actor);
        if (track == null || track.isEmpty()) return null;
        int i = 0;
        while (i + 1 < track.size() && track.get(i + 1).t() <= t) i++;
        Move a = track.get(i);
        // A following cut key is not blended into: position holds at a until the cut key's time,
        // then jumps.
        Move b = i + 1 < track.size() && !track.get(i + 1).cut() ? track.get(i + 1) : null;
        if (b == null || t <= a.t()) {
            pos[0] = a.x(); pos[1] = a.y(); pos[2] = a.z(); yaw[0] = a.yaw();
            return a;
        }
        float k = (t - a.t()) / Math.max(1e-4f, b.t() - a.t());
        // Position uses plain linear k; only the turn below is eased.
        pos[0] = a.x() + (b.x() - a.x()) * k;
        pos[1] = a.y() + (b.y() - a.y()) * k;
        pos[2] = a.z() + (b.z() - a.z()) * k;
        // When nearly standing still, turn quickly (0.2 to 0.6 s) instead of across the whole span.
        double standing = Math.abs(b.x() - a.x()) + Math.abs(b.z() - a.z());
        if (standing < 0.05) {
            // Span clamps the key gap into [0.2, 0.6]: a 2 s gap turns in 0.6 s, a 0.1 s gap in
            // 0.2 s, so q reaches 1 and holds once the turn is done.
            float span = Math.min(0.6f, Math.max(0.2f, b.t() - a.t()));
            float q = Math.min(1f, (t - a.t()) / span);
            q = q * q * (3 - 2 * q);
            // wrap makes the turn take the short way: from 170 to -170 it turns +20, not -340.
            yaw[0] = a.yaw() + wrap(b.yaw() - a.yaw()) * q;
        } else yaw[0] = a.yaw() + wrap(b.yaw() - a.yaw()) * k;
        return a;
    }

    /** Wraps an angle in degrees into [-180, 180). */
    static float wrap(float deg) { deg %= 360f; if (deg >= 180f) deg -= 360f; if (deg < -180f) deg += 360f; return deg; }

    /** Grade parameter names, in grade-array order; also the script's key names. */
    public static final String[] GRADE = {"exposure", "contrast", "saturation", "temperature",
            "tint", "vignette", "grain", "bloom", "aberration",
            "liftR", "liftG", "liftB", "gammaR", "gammaG", "gammaB", "gainR", "gainG", "gainB", "dof", "sharpen"};
    /**
     * Must stay the same length and order as GRADE; index i of each grade key is read by the name
     * GRADE[i].
     */
    public static final float[] GRADE_DEFAULT = {0, 1, 1, 0, 0, 0.25f, 0.04f, 0.35f, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0};
}
