package com.velvarix.anim;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One emote: a length, a handful of bone tracks and a timeline of events.
 *
 * Keys are stored flat, parallel float arrays: track.times, track.values (x,y,z triples)
 * and track.ease. The JSON form writes each key as a [t,x,y,z] row with an
 * optional ease name.
 */
public final class Clip {

    /**
     * Bone names. Indices are stable; the wire format encodes a bone as this
     * index, so reordering the list breaks the format. Append only.
     */
    public static final String[] BONES = {
        "root", "torso", "head", "right_arm", "left_arm", "right_leg", "left_leg"
    };
    /**
     * These constants must match the positions in BONES.
     */
    public static final int ROOT = 0, TORSO = 1, HEAD = 2,
            RIGHT_ARM = 3, LEFT_ARM = 4, RIGHT_LEG = 5, LEFT_LEG = 6;

    /** Channel names. A track is one of these on one bone. */
    public static final String[] CHANNELS = { "rot", "pos", "bend" };
    /**
     * These constants must match the positions in CHANNELS.
     */
    public static final int ROT = 0, POS = 1, BEND = 2;

    /** A (time, x, y, z) curve on one channel. Arrays are parallel and time-ascending. */
    public static final class Track {
        public final float[] times;
        /**
         * Key i occupies values[i*3], values[i*3+1], values[i*3+2].
         */
        public final float[] values; // size()*3
        public final byte[] ease;

        public Track(float[] times, float[] values, byte[] ease) {
            this.times = times;
            this.values = values;
            this.ease = ease;
        }

        public int size() {
            return times.length;
        }
    }

    /**
     * A thing that happens at a moment: a sound, or a particle pinned to a bone.
     * kind is SOUND or PARTICLE. Particles carry the bone index and the offset /
     * spread / speed; count is the emission count.
     */
    public static final class Event {
        public static final byte SOUND = 0, PARTICLE = 1;

        public final float t;
        public final byte kind;
        public final String id; // sound id or particle id

        public final float volume, pitch, pitchSpread;

        public final int bone;
        public final float ox, oy, oz;  // offset from the bone
        public final int count;         // particle count
        public final float sx, sy, sz;  // spread jitter
        public final float speed;       // particle initial velocity scale

        public Event(float t, byte kind, String id,
                     float volume, float pitch, float pitchSpread,
                     int bone, float ox, float oy, float oz,
                     int count, float sx, float sy, float sz, float speed) {
            this.t = t;
            this.kind = kind;
            this.id = id;
            this.volume = volume;
            this.pitch = pitch;
            this.pitchSpread = pitchSpread;
            this.bone = bone;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.count = count;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.speed = speed;
        }
    }

    public final String id;
    public final String name;
    public final String desc;
    public final String page;
    public final int order;

    public final float length;
    /**
     * loops() treats any loopStart >= 0 as a loop point.
     */
    public final float loopStart; // >= 0: loops back to here; < 0: play once
    public final float blendIn;
    public final float blendOut;
    public final float thumb; // seconds, the pose used for the thumbnail

    /** When true the actor's own head movement stays live. */
    public final boolean headFree;

    public final boolean hideItems;

    /** tracks[bone][channel], null when the bone/channel is not keyed. */
    public final Track[][] tracks;

    /** Time-ascending. */
    public final Event[] events;

    public Clip(String id, String name, String desc, String page, int order,
                float length, float loopStart, float blendIn, float blendOut, float thumb,
                boolean headFree, boolean hideItems,
                Track[][] tracks, Event[] events) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.page = page;
        this.order = order;
        this.length = length;
        this.loopStart = loopStart;
        this.blendIn = blendIn;
        this.blendOut = blendOut;
        this.thumb = thumb;
        this.headFree = headFree;
        this.hideItems = hideItems;
        this.tracks = tracks;
        this.events = events;
    }

    public boolean loops() {
        return loopStart >= 0f;
    }

    public static int bone(String s) {
        for (int i = 0; i < BONES.length; i++) if (BONES[i].equals(s)) return i;
        return -1;
    }

    public static int channel(String s) {
        for (int i = 0; i < CHANNELS.length; i++) if (CHANNELS[i].equals(s)) return i;
        return -1;
    }

    /**
     * Wire format. A bitmask of which tracks are present comes before the
     * tracks, so absent ones cost nothing.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130072_(id, 64);
        buf.m_130072_(name, 128);
        buf.m_130072_(desc, 512);
        buf.m_130072_(page, 32);
        buf.m_130130_(order);
        buf.writeFloat(length);
        buf.writeFloat(loopStart);
        buf.writeFloat(blendIn);
        buf.writeFloat(blendOut);
        buf.writeFloat(thumb);
        // Bit 1 is headFree and bit 2 is hideItems; read() decodes the same bits.
        buf.writeByte((headFree ? 1 : 0) | (hideItems ? 2 : 0));

        // Bit index is bone*3+channel, so 7 bones by 3 channels use bits 0..20. For example, head
        // (2) bend (2) is bit 8. Adding bones past bit 31 would overflow the int mask.
        int mask = 0;
        for (int b = 0; b < BONES.length; b++)
            for (int c = 0; c < CHANNELS.length; c++)
                if (tracks[b][c] != null) mask |= 1 << (b * CHANNELS.length + c);
        buf.m_130130_(mask);

        // Tracks are written in the same bone-then-channel order as the mask, and read() depends
        // on that order.
        for (int b = 0; b < BONES.length; b++) {
            for (int c = 0; c < CHANNELS.length; c++) {
                Track tr = tracks[b][c];
                if (tr == null) continue;
                buf.m_130130_(tr.size());
                for (int i = 0; i < tr.size(); i++) {
                    buf.writeFloat(tr.times[i]);
                    buf.writeFloat(tr.values[i * 3]);
                    buf.writeFloat(tr.values[i * 3 + 1]);
                    buf.writeFloat(tr.values[i * 3 + 2]);
                    buf.writeByte(tr.ease[i]);
                }
            }
        }

        buf.m_130130_(events.length);
        for (Event e : events) {
            buf.writeFloat(e.t);
            buf.writeByte(e.kind);
            buf.m_130072_(e.id, 128);
            // Any kind other than SOUND is written in the particle layout; read() branches the
            // same way.
            if (e.kind == Event.SOUND) {
                buf.writeFloat(e.volume);
                buf.writeFloat(e.pitch);
                buf.writeFloat(e.pitchSpread);
            } else {
                // The bone is written as one byte, so indices above 127 come back negative from
                // readByte.
                buf.writeByte(e.bone);
                buf.writeFloat(e.ox);
                buf.writeFloat(e.oy);
                buf.writeFloat(e.oz);
                buf.m_130130_(e.count);
                buf.writeFloat(e.sx);
                buf.writeFloat(e.sy);
                buf.writeFloat(e.sz);
                buf.writeFloat(e.speed);
            }
        }
    }

    public static Clip read(FriendlyByteBuf buf) {
        String id = buf.m_130136_(64);
        String name = buf.m_130136_(128);
        String desc = buf.m_130136_(512);
        String page = buf.m_130136_(32);
        int order = buf.m_130242_();
        float length = buf.readFloat();
        float loopStart = buf.readFloat();
        float blendIn = buf.readFloat();
        float blendOut = buf.readFloat();
        float thumb = buf.readFloat();
        int flags = buf.readByte();

        int mask = buf.m_130242_();
        // Tracks whose mask bit is clear stay null, matching the "not keyed" convention.
        Track[][] tracks = new Track[BONES.length][CHANNELS.length];
        for (int b = 0; b < BONES.length; b++) {
            for (int c = 0; c < CHANNELS.length; c++) {
                if ((mask & 1 << (b * CHANNELS.length + c)) == 0) continue;
                int n = buf.m_130242_();
                // The bound is checked before the arrays are allocated, so a bad count cannot
                // allocate huge arrays.
                if (n < 0 || n > 20000) throw new IllegalArgumentException("track too long: " + n);
                float[] t = new float[n];
                float[] v = new float[n * 3];
                byte[] ease = new byte[n];
                for (int i = 0; i < n; i++) {
                    t[i] = buf.readFloat();
                    v[i * 3] = buf.readFloat();
                    v[i * 3 + 1] = buf.readFloat();
                    v[i * 3 + 2] = buf.readFloat();
                    ease[i] = buf.readByte();
                }
                tracks[b][c] = new Track(t, v, ease);
            }
        }

        int ne = buf.m_130242_();
        // The event count is bounded the same way before the array is built.
        if (ne < 0 || ne > 4096) throw new IllegalArgumentException("too many events: " + ne);
        Event[] events = new Event[ne];
        for (int i = 0; i < ne; i++) {
            float t = buf.readFloat();
            byte kind = buf.readByte();
            String eid = buf.m_130136_(128);
            if (kind == Event.SOUND) {
                float vol = buf.readFloat();
                float pitch = buf.readFloat();
                float spread = buf.readFloat();
                // Sound events zero the particle fields, the same as ClipJson does.
                events[i] = new Event(t, kind, eid, vol, pitch, spread, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            } else {
                int bone = buf.readByte();
                float ox = buf.readFloat();
                float oy = buf.readFloat();
                float oz = buf.readFloat();
                int count = buf.m_130242_();
                float sx = buf.readFloat();
                float sy = buf.readFloat();
                float sz = buf.readFloat();
                float speed = buf.readFloat();
                events[i] = new Event(t, kind, eid, 0, 0, 0, bone, ox, oy, oz, count, sx, sy, sz, speed);
            }
        }

        return new Clip(id, name, desc, page, order, length, loopStart, blendIn, blendOut, thumb,
                (flags & 1) != 0, (flags & 2) != 0, tracks, events);
    }
}
