package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.client.Shaders;
import com.velvarix.entity.CinemaRigEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rigid bodies for a sequence: block-built rigs lifted out of the world and flown as an entity, or
 * baked models brought in.
 *
 * <p>Placement is a pure function of time: position and heading interpolate between keyframes,
 * roll, pitch and heave are sums of sines scaled by the sway keys, and a rig on the ocean also
 * rides the swell.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class CinemaRigs
{
    /** Where a rig is, and how far over. Reused -- callers must not hold it. */
    public static final class Pose
    {
        /**
         * Stage coordinates relative to the sequence origin, in blocks.
         */
        public double x, y, z;
        public float yaw, pitch, roll;
        /**
         * Built from yaw, pitch and roll at the end of pose; reading it before then gives the
         * previous pose.
         */
        public final Quaternionf rot = new Quaternionf();
    }

    /** One lifted rig. */
    static final class Lifted
    {
        final CinemaScript.Rig rig;
        final List<BlockState> states = new ArrayList<>();
        final List<float[]> local = new ArrayList<>();   // position relative to the pivot
        final List<BlockPos> world = new ArrayList<>();  // where it was built, for putting back
        /**
         * Recorded so put can turn them back to air; they are never part of states or world.
         */
        final List<BlockPos> pockets = new ArrayList<>(); // air at or under the water line, filled while lifted
        CinemaRigEntity entity;
        /** The baked model this rig flies as instead -- when it wears no blocks at all. */
        CinemaMesh mesh;

        Lifted(CinemaScript.Rig rig) { this.rig = rig; }
    }

    /** id -> live rig. */
    private static final Map<String, Lifted> LIFTED = new HashMap<>();
    /**
     * Shared scratch for toStage, yaw, lensRoll and tick; a pose from these is overwritten by the
     * next call.
     */
    private static final Pose TMP = new Pose();
    private static final int LAMPS = 3;

    private CinemaRigs() {}

    // ── poses ──────────────────────────────────────────────────────────────────────────────────

    @Nullable static CinemaScript.Rig find(@Nullable CinemaScript s, @Nullable String id)
    {
        if (s == null || id == null) return null;
        for (CinemaScript.Rig r : s.rigs) if (r.id.equals(id)) return r;
        return null;
    }

    /** The rig's pose at {@code t}, written into {@code out} and returned. */
    public static Pose pose(CinemaScript.Rig r, float t, Pose out)
    {
        // Fills position and heading; sway and ride then add on top, so the order matters.
        place(r, t, out);

        // Sway amplitudes come from the sway keys; without them the rig sits level.
        float roll = 0.0f, pitch = 0.0f, heave = 0.0f;
        if (!r.sway.isEmpty())
        {
            int j = 0;
            while (j + 1 < r.sway.size() && r.sway.get(j + 1).t() <= t) j++;
            CinemaScript.SwayKey s0 = r.sway.get(j);
            CinemaScript.SwayKey s1 = j + 1 < r.sway.size() ? r.sway.get(j + 1) : s0;
            float w = s1 == s0 ? 0.0f : Mth.m_14036_((t - s0.t()) / Math.max(1.0e-4f, s1.t() - s0.t()), 0.0f, 1.0f);
            // Smoothstep, so amplitude changes ease in and out: w 0.5 stays 0.5, w 0.25 becomes
            // 0.15625.
            w = w * w * (3.0f - 2.0f * w);
            roll = Mth.m_14179_(w, s0.roll(), s1.roll());
            pitch = Mth.m_14179_(w, s0.pitch(), s1.pitch());
            heave = Mth.m_14179_(w, s0.heave(), s1.heave());
        }

        // Frequencies 1.63, 0.73 and so on are not whole multiples, so the motion does not visibly
        // repeat each period; a zero period gives infinite or NaN phase.
        double ph = t * Math.PI * 2.0 / r.period;
        out.roll = (float) (roll * (0.78 * Math.sin(ph) + 0.22 * Math.sin(ph * 1.63 + 1.3)));
        out.pitch = (float) (pitch * (0.70 * Math.sin(ph * 0.73 + 0.8) + 0.30 * Math.sin(ph * 1.91 + 2.4)));
        // Heave adds to y after place, so it rides on top of the keyed height.
        out.y += heave * (0.75 * Math.sin(ph * 0.73 + 0.2) + 0.25 * Math.sin(ph * 1.37 + 1.9));

        // A ship rides the swell where the swell is: read the surface at bow, stern and both sides.
        if (r.ocean) ride(r, t, out);

        // Yaw is applied first, then pitch and roll in the rig's own frame, so roll stays about
        // the hull's length whatever its heading.
        out.rot.identity()
               .rotateY((float) Math.toRadians(-out.yaw))
               .rotateX((float) Math.toRadians(out.pitch))
               .rotateZ((float) Math.toRadians(out.roll));
        return out;
    }

    private static void place(CinemaScript.Rig r, float t, Pose out)
    {
        List<CinemaScript.RigKey> keys = r.keys;
        int i = 0;
        while (i + 1 < keys.size() && keys.get(i + 1).t() <= t) i++;
        CinemaScript.RigKey cur = keys.get(i);
        // A cut key is jumped to, not blended into: the span before it holds the current key.
        CinemaScript.RigKey nxt = i + 1 < keys.size() && !keys.get(i + 1).cut() ? keys.get(i + 1) : null;

        // Before the first key, after the last, or before a cut, the rig holds still at the
        // current key.
        if (nxt == null || t <= cur.t())
        {
            out.x = cur.x(); out.y = cur.y(); out.z = cur.z(); out.yaw = cur.yaw();
            return;
        }
        // Neighbours across a cut are dropped, so a curve's tangent never reaches through a jump.
        CinemaScript.RigKey prev = i > 0 && !cur.cut() ? keys.get(i - 1) : null;
        CinemaScript.RigKey after = i + 2 < keys.size() && !keys.get(i + 2).cut() ? keys.get(i + 2) : null;
        float w = (t - cur.t()) / Math.max(1.0e-4f, nxt.t() - cur.t());

        out.x = herm(prev, cur, nxt, after, w, 0);
        out.y = herm(prev, cur, nxt, after, w, 1);
        out.z = herm(prev, cur, nxt, after, w, 2);
        // The heading eases the short way round via wrap, so 350 to 10 turns 20 degrees, not 340.
        out.yaw = cur.yaw() + CinemaScript.wrap(nxt.yaw() - cur.yaw()) * (w * w * (3.0f - 2.0f * w));
    }

    // Scratch pose for the hull samples.
    private static final Pose RIDE = new Pose();

    private static void ride(CinemaScript.Rig r, float t, Pose out)
    {
        BlockPos o = Cinema.origin();
        double heave = 0.0, pitch = 0.0, roll = 0.0, wsum = 0.0;
        float half = 10.5f * r.scale;   // bow/stern reach along the heading
        float beam = 3.6f * r.scale;    // port/starboard reach across it
        for (int k = 0; k < 4; k++)
        {
            // earlier samples weigh less, smoothing the ride
            float tt = t - k * 0.16f;
            double w = 4 - k;
            // Overwrites RIDE only; out keeps its sway so far.
            place(r, tt, RIDE); // position and heading only
            double yr = Math.toRadians(RIDE.yaw);
            double fx = Math.sin(yr), fz = -Math.cos(yr); // forward
            double sx = Math.cos(yr), sz = Math.sin(yr);  // to starboard
            double cx = o.m_123341_() + RIDE.x, cz = o.m_123343_() + RIDE.z;

            double bow = CinemaOcean.lift(cx + fx * half, cz + fz * half, tt);
            double stern = CinemaOcean.lift(cx - fx * half, cz - fz * half, tt);
            double star = CinemaOcean.lift(cx + sx * beam, cz + sz * beam, tt);
            double port = CinemaOcean.lift(cx - sx * beam, cz - sz * beam, tt);
            double mid = CinemaOcean.lift(cx, cz, tt);

            // Half the lift comes from the middle and an eighth from each of the four reach
            // points.
            heave += w * (mid * 0.5 + (bow + stern + star + port) * 0.125);
            // Slope over the full hull length, bow minus stern, in degrees.
            pitch += w * Math.toDegrees(Math.atan2(bow - stern, half * 2.0f));
            roll += w * Math.toDegrees(Math.atan2(star - port, beam * 2.0f)) * 1.25;
            wsum += w;
        }
        out.y += heave / wsum;
        // Clamped so a steep swell cannot tip the hull past 9 degrees of pitch or 12 of roll.
        out.pitch += (float) Mth.m_14008_(pitch / wsum, -9.0, 9.0);
        out.roll += (float) Mth.m_14008_(roll / wsum, -12.0, 12.0);
    }

    private static double herm(CinemaScript.RigKey prev, CinemaScript.RigKey cur, CinemaScript.RigKey nxt,
                               CinemaScript.RigKey after, float w, int ch)
    {
        double p1 = coord(cur, ch), p2 = coord(nxt, ch);
        double dt = Math.max(1.0e-4, nxt.t() - cur.t());
        // Catmull-Rom style tangents scaled to this span, so uneven key spacing still joins
        // smoothly; at an end the tangent is the straight chord.
        double m1 = prev == null ? p2 - p1 : (p2 - coord(prev, ch)) / Math.max(1.0e-4, nxt.t() - prev.t()) * dt;
        double m2 = after == null ? p2 - p1 : (coord(after, ch) - p1) / Math.max(1.0e-4, after.t() - cur.t()) * dt;
        double w2 = w * w, w3 = w2 * w;
        // Cubic Hermite basis: gives p1 at w 0 and p2 at w 1.
        return (2 * w3 - 3 * w2 + 1) * p1 + (w3 - 2 * w2 + w) * m1 + (-2 * w3 + 3 * w2) * p2 + (w3 - w2) * m2;
    }

    private static double coord(CinemaScript.RigKey k, int ch) { return ch == 0 ? k.x() : ch == 1 ? k.y() : k.z(); }

    /**
     * Where a point local to rig {@code id} lands on the stage at {@code t}. A leading {@code ~}
     * follows the rig's position without its rotation. False if the rig is unknown.
     */
    public static boolean toStage(CinemaScript s, @Nullable String id, float t,
                                  double cx, double cy, double cz, double[] out)
    {
        boolean along = id != null && id.startsWith("~");
        // A leading ~ is stripped before lookup, so "~boat" finds rig "boat".
        CinemaScript.Rig r = find(s, along ? id.substring(1) : id);
        if (r == null) return false;
        Pose p = pose(r, t, TMP);
        if (along)
        {
            out[0] = p.x + cx; out[1] = p.y + cy; out[2] = p.z + cz;
            return true;
        }
        // A fresh vector per call, so the caller's array is the only output kept.
        Vector3f v = new Vector3f((float) cx, (float) cy, (float) cz);
        p.rot.transform(v);
        out[0] = p.x + v.x; out[1] = p.y + v.y; out[2] = p.z + v.z;
        return true;
    }

    /** The rig's yaw at {@code t}; 0 for {@code ~} ids and unknown rigs. */
    @SuppressWarnings("unused")
    public static float yaw(CinemaScript s, @Nullable String id, float t)
    {
        if (id != null && id.startsWith("~")) return 0.0f;
        CinemaScript.Rig r = find(s, id);
        return r == null ? 0.0f : pose(r, t, TMP).yaw;
    }

    /**
     * Roll seen by a camera facing {@code camYaw} on the rig: the rig's roll and pitch mixed by the
     * camera's heading relative to the rig.
     */
    public static float lensRoll(CinemaScript s, @Nullable String id, float t, float camYaw)
    {
        if (id != null && id.startsWith("~")) return 0.0f;
        CinemaScript.Rig r = find(s, id);
        if (r == null) return 0.0f;
        Pose p = pose(r, t, TMP);
        double rel = Math.toRadians(camYaw - p.yaw);
        // A camera facing the bow sees roll; one facing the beam (90 degrees off) sees pitch as
        // roll.
        return (float) (p.roll * Math.cos(rel) + p.pitch * Math.sin(rel));
    }

    // ── lifted rigs ─────────────────────────────────────────────────────────────────────────────

    /** Local model point -> where it sits on the stage. */
    static void modelToStage(CinemaScript.Rig r, Pose p, float x, float y, float z, Vector3f out)
    {
        // Scaled and turned by the model's rest yaw before the live pose, the same order the
        // renderer uses.
        out.set(x * r.scale, y * r.scale, z * r.scale).rotateY((float) Math.toRadians(-r.yaw0));
        p.rot.transform(out);
        out.add((float) p.x, (float) p.y, (float) p.z);
    }

    @Nullable static Lifted lifted(@Nullable String id) { return id == null ? null : LIFTED.get(id); }

    /** Live rigs that fly as a baked model. */
    static List<Lifted> models()
    {
        List<Lifted> out = new ArrayList<>();
        for (Lifted l : LIFTED.values()) if (l.mesh != null) out.add(l);
        return out;
    }

    // ── lifecycle: built rigs are taken apart to fly ────────────────────────────────────────────

    /** Brings rigs in, carries them, puts them back. */
    static void tick(Minecraft mc, CinemaScript s, BlockPos origin, float t)
    {
        if (mc.f_91073_ == null) return;
        for (CinemaScript.Rig r : s.rigs)
        {
            // Rigs come in a little before their cue and leave a little after.
            boolean live = t >= r.t0 - 0.6f && t <= r.t1 + 0.3f;
            Lifted l = LIFTED.get(r.id);

            if (live && l == null)
            {
                if (r.model != null) LIFTED.put(r.id, bring(mc.f_91073_, origin, r));
                else if (r.box != null && loaded(mc.f_91073_, origin, r))
                    LIFTED.put(r.id, lift(mc.f_91073_, origin, r));
            }
            else if (live && l.entity != null)
            {
                Pose p = pose(r, t, TMP);
                l.entity.m_6034_(origin.m_123341_() + p.x, origin.m_123342_() + p.y, origin.m_123343_() + p.z);
                // Previous and old positions are set to the new one so the entity is not
                // interpolated between keyed poses.
                l.entity.f_19790_ = l.entity.m_20185_(); l.entity.f_19791_ = l.entity.m_20186_(); l.entity.f_19792_ = l.entity.m_20189_();
                l.entity.f_19854_ = l.entity.m_20185_(); l.entity.f_19855_ = l.entity.m_20186_(); l.entity.f_19856_ = l.entity.m_20189_();
                lamps(mc, l, origin, p);
            }
            else if (!live && l != null)
            {
                // Blocks go back before the entry is dropped, so a rig is never lost from the
                // world while untracked.
                put(mc, l);
                LIFTED.remove(r.id);
            }
        }
    }

    // Scratch vector for lamp positions.
    private static final Vector3f LAMP = new Vector3f();

    private static void lamps(Minecraft mc, Lifted l, BlockPos origin, Pose p)
    {
        if (l.mesh == null) return;
        // Lamp positions are only worked out while a shader pack is in use.
        boolean pack = Shaders.packInUse();
        List<float[]> lights = l.mesh.lights;
        // At most LAMPS lamps per rig; put switches off exactly that many ids.
        for (int k = 0; k < Math.min(LAMPS, lights.size()); k++)
        {
            float[] a = lights.get(k);
            BlockPos at = null;
            if (pack)
            {
                modelToStage(l.rig, p, a[0], a[1], a[2], LAMP);
                at = BlockPos.m_274561_(origin.m_123341_() + LAMP.x, origin.m_123342_() + LAMP.y, origin.m_123343_() + LAMP.z);
            }
            // A null position still passes the id and level, so lamps are named the same with or
            // without a shader pack.
            Cinema.lamp(mc, "rig:" + l.rig.id + ":" + k, at, (int) a[3]);
        }
    }

    static void clear(Minecraft mc)
    {
        for (Lifted l : LIFTED.values()) put(mc, l);
        LIFTED.clear();
    }

    private static boolean loaded(ClientLevel level, BlockPos origin, CinemaScript.Rig r)
    {
        // Only the four corner columns are checked; the box is assumed to span few enough chunks
        // for that to cover it.
        int[] b = r.box;
        // Chunk coordinates are block coordinates shifted right by 4, i.e. divided by 16.
        for (int x : new int[]{b[0], b[3]})
            for (int z : new int[]{b[2], b[5]})
                if (!level.m_7726_().m_5563_((origin.m_123341_() + x) >> 4, (origin.m_123343_() + z) >> 4))
                    return false;
        return true;
    }

    /** Spawn a baked model as the rig's body. Nothing is built, taken or put back -- the world keeps. */
    private static Lifted bring(ClientLevel level, BlockPos origin, CinemaScript.Rig r)
    {
        Lifted l = new Lifted(r);
        l.mesh = CinemaMesh.get(r.model);
        CinemaRigEntity e = new CinemaRigEntity(level, r.id);
        e.m_6034_(origin.m_123341_() + r.pivot[0], origin.m_123342_() + r.pivot[1], origin.m_123343_() + r.pivot[2]);
        e.m_20234_(Cinema.nextEntityId());
        level.m_104627_(e.m_19879_(), e);
        l.entity = e;
        VelvaRix.LOGGER.info("[VelvaRix] cinema rig {} brought: model {}", r.id, r.model);
        return l;
    }

    private static Lifted lift(ClientLevel level, BlockPos origin, CinemaScript.Rig r)
    {
        Lifted l = new Lifted(r);
        int[] b = r.box;
        // Without a set water line it lies just below the box. Lifted blocks at or under it leave
        // water behind, and air pockets there are filled with water too.
        int water = r.water == Integer.MIN_VALUE ? b[1] - 1 : r.water;
        BlockState sea = Blocks.f_49990_.m_49966_();
        BlockState air = Blocks.f_50016_.m_49966_();

        for (int y = b[1]; y <= b[4]; y++)
            for (int z = b[2]; z <= b[5]; z++)
                for (int x = b[0]; x <= b[3]; x++)
                {
                    BlockPos p = origin.m_7918_(x, y, z);
                    BlockState st = level.m_8055_(p);
                    // Air at or under the water line becomes a pocket so the hull's hole fills
                    // with water.
                    if (st.m_60795_() && y <= water) { l.pockets.add(p); continue; }
                    // Water and the second excluded block are skipped, so they are never carried
                    // or put back.
                    if (st.m_60795_() || st.m_60713_(Blocks.f_49990_) || st.m_60713_(Blocks.f_50628_)) continue;
                    l.states.add(st);
                    // Offsets from the pivot, so a block at the pivot sits at 0,0,0 on the entity.
                    l.local.add(new float[]{ (float) (x - r.pivot[0]), (float) (y - r.pivot[1]), (float) (z - r.pivot[2]) });
                    l.world.add(p);
                }

        // Take the blocks out of the world.
        for (BlockPos p : l.world) level.m_7731_(p, p.m_123342_() - origin.m_123342_() <= water ? sea : air, 18);
        // Pockets are filled after the blocks are taken, with the same flags.
        for (BlockPos p : l.pockets) level.m_7731_(p, sea, 18);

        CinemaRigEntity e = new CinemaRigEntity(level, r.id);
        e.m_6034_(origin.m_123341_() + r.pivot[0], origin.m_123342_() + r.pivot[1], origin.m_123343_() + r.pivot[2]);
        e.m_20234_(Cinema.nextEntityId());
        level.m_104627_(e.m_19879_(), e);
        l.entity = e;
        VelvaRix.LOGGER.info("[VelvaRix] cinema rig {} lifted: {} blocks", r.id, l.states.size());
        return l;
    }

    private static void put(Minecraft mc, Lifted l)
    {
        ClientLevel level = mc.f_91073_;
        if (level != null)
        {
            for (int i = 0; i < l.world.size(); i++)
                level.m_7731_(l.world.get(i), l.states.get(i), 18);
            // Pockets go back to air; anything else placed there meanwhile is overwritten.
            for (BlockPos p : l.pockets) level.m_7731_(p, Blocks.f_50016_.m_49966_(), 18);
            if (l.entity != null) level.m_171642_(l.entity.m_19879_(), Entity.RemovalReason.DISCARDED);
        }
        // Switch its lamps off again.
        if (l.mesh != null) for (int k = 0; k < LAMPS; k++) Cinema.lamp(mc, "rig:" + l.rig.id + ":" + k, null, 0);
    }
}
