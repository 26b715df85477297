package com.velvarix.anim;

/**
 * The shared, pure-math core of the animation system — no Minecraft, no model, no time
 * source. {@code compose} turns a keyframe pose (nine floats per bone) into pivots plus
 * rotation matrices; {@code sample} evaluates an animation {@link Clip} into such a pose.
 *
 * <p>The {@code B_*}/{@code P_*} index constants name the slots {@code compose} writes;
 * it writes into a {@link Posed} the caller owns.
 */
public final class Rig {
    private Rig() {
    }

    /**
     * These match indices 0 and 2 of EASES. sample treats them specially, and every other code
     * goes through applyEase.
     */
    public static final int SMOOTH = 0, STEP = 2;

    public static final float DEG = (float) (Math.PI / 180);

    // Pivot slots handed to Posed, in order: head, body, right/left upper arm, right/left leg.
    public static final int P_HEAD = 0, P_BODY = 1, P_RIGHT_ARM = 2, P_LEFT_ARM = 3, P_RIGHT_LEG = 4, P_LEFT_LEG = 5;
    // Independent bend slots (sign already baked in: right arm -, left arm -, right leg +, left leg +).
    public static final int B_RIGHT_ARM = 0, B_LEFT_ARM = 1, B_RIGHT_LEG = 2, B_LEFT_LEG = 3;

    public static final float HIP_Y = 12F;
    // Vertical offset of the model root's origin.
    public static final float ROOT_Y = 12F;

    // Neutral local (x,y,z) of each bone, in the order mirrored by P_* above: head,
    // body, right arm, left arm, right leg, left leg.
    public static final float[][] REST_WIDE = {
            {0, 0, 0},        // head
            {0, 0, 0},        // body
            {-5, 2, 0},       // right arm (x mirrored: right side is negative)
            {5, 2, 0},        // left arm
            {-1.9f, 12, 0},   // right leg
            {1.9f, 12, 0}};   // left leg

    // ---- Easing --------------------------------------------------------------------------

    /** All easing curves, indexed: 0 smooth (Hermite spline), 1 linear, 2 step, then the
     *  {@code inSine..outExpo} set ({@code ease} codes 3-18). */
    public static final String[] EASES = {
            "smooth", "linear", "step", "inSine", "outSine", "inOutSine", "inQuad", "outQuad",
            "inOutQuad", "inCubic", "outCubic", "inOutCubic", "inBack", "outBack", "inOutBack",
            "outElastic", "outBounce", "inExpo", "outExpo"
    };

    /** Index of the named curve in {@link #EASES}; null or empty → {@link #SMOOTH}, unknown → -1. */
    public static int ease(String name) {
        // Null or empty falls back to the smooth spline, the same default as code 0.
        if (name == null || name.isEmpty()) return SMOOTH;
        for (int i = 0; i < EASES.length; i++) if (EASES[i].equals(name)) return i;
        return -1;
    }

    static float bounce(float u) {
        float n1 = 7.5625f, d1 = 2.75f;
        // Bounce is four parabola pieces, and each later piece rises closer to 1.
        if (u < 1 / d1) return n1 * u * u;
        if (u < 2 / d1) return n1 * (u -= 1.5f / d1) * u + .75f;
        if (u < 2.5f / d1) return n1 * (u -= 2.25f / d1) * u + .9375f;
        return n1 * (u -= 2.625f / d1) * u + .984375f;
    }

    /** Shaped progress for each defined curve; back/elastic/bounce may leave [0,1] on purpose.
     *  Unknown codes (including linear) return {@code u} unchanged. */
    static float applyEase(int e, float u) {
        double x = u;
        switch (e) {
            case 3: return (float) (1 - Math.cos(x * Math.PI / 2));                         // inSine
            case 4: return (float) Math.sin(x * Math.PI / 2);                               // outSine
            case 5: return (float) (-(Math.cos(Math.PI * x) - 1) / 2);                      // inOutSine
            case 6: return u * u;                                                           // inQuad
            case 7: return 1 - (1 - u) * (1 - u);                                           // outQuad
            case 8: return u < .5f ? 2 * u * u : (float) (1 - Math.pow(-2 * x + 2, 2) / 2); // inOutQuad
            case 9: return u * u * u;                                                       // inCubic
            case 10: return (float) (1 - Math.pow(1 - x, 3));                               // outCubic
            case 11: return u < .5f ? 4 * u * u * u : (float) (1 - Math.pow(-2 * x + 2, 3) / 2); // inOutCubic
            case 12: return (float) (2.70158 * x * x * x - 1.70158 * x * x);               // inBack
            case 13: return (float) (1 + 2.70158 * Math.pow(x - 1, 3) + 1.70158 * Math.pow(x - 1, 2)); // outBack
            case 14: { // inOutBack
                double c2 = 1.70158 * 1.525;
                return x < .5 ? (float) (Math.pow(2 * x, 2) * ((c2 + 1) * 2 * x - c2) / 2)
                        : (float) ((Math.pow(2 * x - 2, 2) * ((c2 + 1) * (x * 2 - 2) + c2) + 2) / 2);
            }
            case 15: { // outElastic
                // The endpoints are returned exactly, because the formula only approaches 0 and 1.
                if (u <= 0) return 0;
                if (u >= 1) return 1;
                double c4 = 2 * Math.PI / 3;
                return (float) (Math.pow(2, -10 * x) * Math.sin((x * 10 - .75) * c4) + 1);
            }
            case 16: return bounce(u);                                                      // outBounce
            // The formula gives 2^-10 at u = 0, so zero is special-cased to start exactly at 0.
            case 17: return u <= 0 ? 0 : (float) Math.pow(2, 10 * x - 10);                 // inExpo
            case 18: return u >= 1 ? 1 : (float) (1 - Math.pow(2, -10 * x));               // outExpo
            default: return u;
        }
    }

    // ---- Sampling ------------------------------------------------------------------------

    /** Spline slope at a keyframe: zero at an extremum or flat spot, otherwise the chord slope
     *  clamped to three times the smaller neighbouring slope, so the curve doesn't overshoot.
     *  Used only for smooth segments (linear/step skip the spline entirely). */
    private static float tangentIn(Clip.Track tr, int prev, int a, int b, int c) {
        if (prev < 0) return 0;
        // The 1e-6 floor keeps duplicate key times from dividing by zero.
        float d0 = (tr.values[a * 3 + c] - tr.values[prev * 3 + c]) / Math.max(1e-6f, tr.times[a] - tr.times[prev]);
        float d1 = (tr.values[b * 3 + c] - tr.values[a * 3 + c]) / Math.max(1e-6f, tr.times[b] - tr.times[a]);
        if (d0 * d1 <= 0) return 0; // extremum (or flat): stop here
        float m = (tr.values[b * 3 + c] - tr.values[prev * 3 + c]) / Math.max(1e-6f, tr.times[b] - tr.times[prev]);
        // Example: d0 = 1 and d1 = 4 give lim = 3, so a chord slope of 2.5 is kept while 3.5 would
        // be cut to 3.
        float lim = 3 * Math.min(Math.abs(d0), Math.abs(d1));
        if (Math.abs(m) > lim) m = Math.signum(m) * lim;
        return m;
    }

    private static float tangentOut(Clip.Track tr, int a, int b, int next, int c) {
        if (next < 0) return 0;
        float d1 = (tr.values[b * 3 + c] - tr.values[a * 3 + c]) / Math.max(1e-6f, tr.times[b] - tr.times[a]);
        float d2 = (tr.values[next * 3 + c] - tr.values[b * 3 + c]) / Math.max(1e-6f, tr.times[next] - tr.times[b]);
        // Same rule as tangentIn, mirrored for the segment's far end.
        if (d1 * d2 <= 0) return 0;
        float m = (tr.values[next * 3 + c] - tr.values[a * 3 + c]) / Math.max(1e-6f, tr.times[next] - tr.times[a]);
        float lim = 3 * Math.min(Math.abs(d1), Math.abs(d2));
        if (Math.abs(m) > lim) m = Math.signum(m) * lim;
        return m;
    }

    /** Sample one channel track at time {@code t} (clamped at the ends), eased per segment. */
    public static void sample(Clip.Track tr, float t, float[] out, int off) {
        int n = tr.size();
        // An empty track yields a zero value rather than failing.
        if (n == 0) { out[off] = out[off + 1] = out[off + 2] = 0; return; }
        if (t <= tr.times[0]) { System.arraycopy(tr.values, 0, out, off, 3); return; }
        if (t >= tr.times[n - 1]) { System.arraycopy(tr.values, (n - 1) * 3, out, off, 3); return; }
        int lo = 1, hi = n - 1;
        // Binary search for the first key whose time is strictly greater than t. The end clamps
        // above guarantee b lands in [1, n-1]. For example, times {0, 1, 2} and t = 1.5 give lo =
        // 2, so the segment is keys 1→2.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (tr.times[mid] > t) hi = mid; else lo = mid + 1; }
        int b = lo, a = lo - 1;
        float span = tr.times[b] - tr.times[a];
        // A zero-length segment (two keys with the same time) snaps to the end key instead of
        // dividing by zero.
        float u = span > 1e-6f ? (t - tr.times[a]) / span : 1f;
        // The easing is read from the end key b, so each key's ease shapes the segment that
        // arrives at it.
        int e = tr.ease[b];
        // Step holds the start key's value for the whole segment and jumps only when the next key
        // is reached.
        if (e == STEP) { System.arraycopy(tr.values, a * 3, out, off, 3); return; }
        if (e == SMOOTH) {
            // Hermite spline with clamped neighbor tangents → eases in/out, no overshoot.
            int prev = (b >= 2) ? b - 2 : -1, next = (b + 1 < n) ? b + 1 : -1;
            float u2 = u * u, u3 = u2 * u;
            float h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
            for (int c = 0; c < 3; c++) {
                // Tangents are slopes per unit of time. Multiplying by span converts them to the
                // unit-parameter form the Hermite basis expects.
                float m1 = tangentIn(tr, prev, a, b, c) * span, m2 = tangentOut(tr, a, b, next, c) * span;
                out[off + c] = h00 * tr.values[a * 3 + c] + h10 * m1 + h01 * tr.values[b * 3 + c] + h11 * m2;
            }
            return;
        }
        // linear or any curve → lerp toward the segment end at eased progress (linear is 1:1).
        float k = applyEase(e, u);
        for (int c = 0; c < 3; c++) { float va = tr.values[a * 3 + c]; out[off + c] = va + (tr.values[b * 3 + c] - va) * k; }
    }

    /** Map wall time to clip time: looping clips wrap between {@code loopStart} and
     *  {@code length}; otherwise time is clamped to {@code [0, length]}. */
    public static float clipTime(Clip clip, float t) {
        // Time at or below length falls through to the clamp, so the first pass plays from 0. Only
        // later passes wrap.
        if (clip.loops() && t > clip.length) {
            float span = clip.length - clip.loopStart;
            // Example: loopStart 1, length 3, t 4.5 gives span 2 and 1 + 3.5 % 2 = 2.5. A loop
            // span of about zero holds the last frame.
            return span > 1e-4f ? clip.loopStart + (t - clip.loopStart) % span : clip.length;
        }
        return Math.max(0f, Math.min(t, clip.length));
    }

    /** Sample every track at clip time {@code t} into the pose layout (nine floats per bone,
     *  three per channel). Missing tracks evaluate to 0. */
    public static void samplePose(Clip clip, float t, float[] pose) {
        float ct = clipTime(clip, t);
        for (int b = 0; b < Clip.BONES.length; b++)
            for (int c = 0; c < Clip.CHANNELS.length; c++) {
                Clip.Track tr = clip.tracks[b][c];
                // Each bone has three channels of three floats. For example, bone 2, channel 1
                // starts at 2*9 + 3 = 21.
                int off = b * 9 + c * 3;
                // A missing track writes zeros so stale data from an earlier pose never leaks
                // through.
                if (tr == null) pose[off] = pose[off + 1] = pose[off + 2] = 0;
                else sample(tr, ct, pose, off);
            }
    }

    // ---- Pose → pivots -------------------------------------------------------------------

    /** Row-major rotation matrix Rz·Ry·Rx from Euler angles given in degrees. */
    public static void euler(float xd, float yd, float zd, float[] m) {
        double x = xd * DEG, y = yd * DEG, z = zd * DEG;
        float cx = (float) Math.cos(x), sx = (float) Math.sin(x);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y);
        float cz = (float) Math.cos(z), sz = (float) Math.sin(z);
        m[0] = cy * cz; m[1] = sx * sy * cz - cx * sz; m[2] = cx * sy * cz + sx * sz;
        m[3] = cy * sz; m[4] = sx * sy * sz + cx * cz; m[5] = cx * sy * sz - sx * cz;
        m[6] = -sy;     m[7] = sx * cy;                m[8] = cx * cy;
    }

    public static void mul(float[] a, float[] b, float[] out) {
        // The temporary array lets out be the same array as a or b without corrupting the inputs
        // mid-multiply.
        float[] o = new float[9];
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                o[r * 3 + c] = a[r * 3] * b[c] + a[r * 3 + 1] * b[3 + c] + a[r * 3 + 2] * b[6 + c];
        System.arraycopy(o, 0, out, 0, 9);
    }

    public static void mulVec(float[] m, float x, float y, float z, float[] out) {
        out[0] = m[0] * x + m[1] * y + m[2] * z;
        out[1] = m[3] * x + m[4] * y + m[5] * z;
        out[2] = m[6] * x + m[7] * y + m[8] * z;
    }

    /** Rotation about a unit axis (Rodrigues), row-major; {@code angle} in radians. */
    public static void axisAngle(float ax, float ay, float az, float angle, float[] m) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
        m[0] = t * ax * ax + c;     m[1] = t * ax * ay - s * az; m[2] = t * ax * az + s * ay;
        m[3] = t * ax * ay + s * az; m[4] = t * ay * ay + c;     m[5] = t * ay * az - s * ax;
        m[6] = t * ax * az - s * ay; m[7] = t * ay * az + s * ax; m[8] = t * az * az + c;
    }

    /** Inverse of {@link #euler}: recover X/Y/Z angles (radians) from a rotation matrix,
     *  fixing X at 0 near gimbal lock. */
    public static void toEulerZYX(float[] m, float[] out) {
        float sy = -m[6];
        // At ±90° pitch only the sum of the X and Z turns is recoverable, so all of it goes into
        // Z.
        if (sy > .99999f) { out[1] = (float) (Math.PI / 2); out[0] = 0; out[2] = (float) Math.atan2(-m[1], m[4]); }
        else if (sy < -.99999f) { out[1] = (float) (-Math.PI / 2); out[0] = 0; out[2] = (float) Math.atan2(-m[1], m[4]); }
        else { out[1] = (float) Math.asin(sy); out[0] = (float) Math.atan2(m[7], m[8]); out[2] = (float) Math.atan2(m[3], m[0]); }
    }

    /** A posed rig: segment pivots and rotations, bends, and the root transform. */
    public static final class Posed {
        public final float[][] pivot = new float[6][3];  // 6 segment origins, P_* order
        public final float[][] rot = new float[6][9];    // 6 segment rotations
        public final float[] bendAngle = new float[4];   // signed bend, by B_* slot
        public final float[] bendDir = new float[4];
        public final float[] rootPos = new float[3];
        public final float[] rootRot = new float[9];
    }

    /**
     * Per-thread scratch means concurrent compose calls never share intermediate matrices, and no
     * allocation happens per call.
     */
    private static final ThreadLocal<float[][]> SCRATCH = ThreadLocal.withInitial(() -> new float[4][9]);

    /** Compose {@code pose} (nine floats per bone, as laid out by {@link #samplePose}) over
     *  {@code rest} (the neutral local offsets) into {@code out}, using thread-local scratch
     *  matrices. */
    public static void compose(float[] pose, float[][] rest, Posed out) {
        float[][] s = SCRATCH.get();
        // s[0] holds the torso rotation through every upper call, so tmp and v must be separate
        // arrays.
        float[] rt = s[0], tmp = s[1], v = s[2];

        // body
        int tb = 1 * 9; euler(pose[tb], pose[tb + 1], pose[tb + 2], rt);
        // Pose translations are stored with the opposite sign, so they are negated here and
        // subtracted in upper and lower.
        float ptx = -pose[tb + 3], pty = -pose[tb + 4], ptz = -pose[tb + 5];
        // The torso turns about the hip height, not its own origin, so the body swings around the
        // hips.
        torso(rt, ptx, pty, ptz, rest[1][0], rest[1][1], rest[1][2], out.pivot[P_BODY], v);
        System.arraycopy(rt, 0, out.rot[P_BODY], 0, 9);

        // head and arms (rigid; each rotates about its joint, carried by the torso)
        upper(pose, 2, rest[0], rt, ptx, pty, ptz, out, P_HEAD, tmp, v);
        upper(pose, 3, rest[2], rt, ptx, pty, ptz, out, P_RIGHT_ARM, tmp, v);
        upper(pose, 4, rest[3], rt, ptx, pty, ptz, out, P_LEFT_ARM, tmp, v);

        // legs (independent of the torso)
        lower(pose, 5, rest[4], out, P_RIGHT_LEG);
        lower(pose, 6, rest[5], out, P_LEFT_LEG);

        // bend: arm angles are negated, leg angles kept
        bend(pose, 3, -1, out, B_RIGHT_ARM);
        bend(pose, 4, -1, out, B_LEFT_ARM);
        bend(pose, 5, +1, out, B_RIGHT_LEG);
        bend(pose, 6, +1, out, B_LEFT_LEG);

        // root
        int rb = 0; euler(pose[rb], pose[rb + 1], pose[rb + 2], out.rootRot);
        out.rootPos[0] = -pose[rb + 3]; out.rootPos[1] = -pose[rb + 4]; out.rootPos[2] = -pose[rb + 5];
    }

    /** out = torso offset + torso·(p − H), lifted back up by H (the hip height). */
    private static void torso(float[] rt, float ptx, float pty, float ptz, float px, float py, float pz, float[] out, float[] v) {
        // Shift down by HIP_Y so the rotation is about the hip point, then shift back up in the
        // next line.
        mulVec(rt, px, py - HIP_Y, pz, v);
        out[0] = ptx + v[0]; out[1] = HIP_Y + pty + v[1]; out[2] = ptz + v[2];
    }

    /** pivot = torso·(rest − pos − H) + torso offset + H;  R = torso · euler(rot). */
    private static void upper(float[] pose, int bone, float[] rest, float[] rt, float ptx, float pty, float ptz,
                              Posed out, int slot, float[] tmp, float[] v) {
        int o = bone * 9;
        // Position is subtracted from rest before the torso rotation, so a moved joint still rides
        // along with the torso.
        torso(rt, ptx, pty, ptz, rest[0] - pose[o + 3], rest[1] - pose[o + 4], rest[2] - pose[o + 5], out.pivot[slot], v);
        euler(pose[o], pose[o + 1], pose[o + 2], tmp);
        // Torso first, then the joint's own rotation: the joint turns in the torso's frame.
        mul(rt, tmp, out.rot[slot]);
    }

    /** Legs ignore the torso: pivot = rest − pos, R = euler(rot). */
    private static void lower(float[] pose, int bone, float[] rest, Posed out, int slot) {
        // Legs take no torso rotation or offset, so bending the body leaves them planted.
        int o = bone * 9; out.pivot[slot][0] = rest[0] - pose[o + 3]; out.pivot[slot][1] = rest[1] - pose[o + 4]; out.pivot[slot][2] = rest[2] - pose[o + 5];
        euler(pose[o], pose[o + 1], pose[o + 2], out.rot[slot]);
    }

    /** The bend channel sits at offset 6 within each bone's nine floats: angle, then direction. */
    private static void bend(float[] pose, int bone, int sign, Posed out, int slot) {
        int o = bone * 9 + 6;
        // Bend angle and direction arrive in degrees and leave in radians. Only the angle takes
        // the sign.
        out.bendAngle[slot] = sign * pose[o] * DEG;
        out.bendDir[slot] = pose[o + 1] * DEG;
    }
}
