/*
 * Keeps client-side entities for a script's props in step with playback time. tick checks each
 * prop: it spawns an entity when the time enters the prop's [t0, t1] window, discards it when the
 * time leaves, and re-poses it while it stays inside. at interpolates the prop's keyframes into
 * the shared POSE array, and ride moves that pose onto a rig when the prop's extras name one with
 * "on". Three maps keyed by prop hold the live entity, the last transformation written to a
 * display, and the last placement of ordinary entities; clear empties all three.
 */
package com.velvarix.client.cinema;

import com.velvarix.VelvaRix;
import com.velvarix.entity.CinemaRigEntity;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Live props — block/item/entity/painting/frame/mesh/boat — spawned, animated, destroyed. */
@OnlyIn(Dist.CLIENT)
final class CinemaProps {

    private CinemaProps() {}

    /**
     * Entity for each prop now inside its window; a prop missing here gets a spawn attempt on the
     * next tick.
     */
    private static final Map<CinemaScript.Prop, Entity> LIVE = new HashMap<>();
    /**
     * String form of the last transformation tag written to each display prop, so pose can skip
     * writing an identical tag again.
     */
    private static final Map<CinemaScript.Prop, String> LAST = new HashMap<>();
    /**
     * Last world position of each ordinary entity, and from its second write also yaw and pitch.
     * Entries are dropped only by clear, not when a prop leaves its window.
     */
    private static final Map<CinemaScript.Prop, double[]> PLACED = new HashMap<>();

    /** Evict everything spawned this playback. */
    static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        // Entities are discarded only when a level exists, but the maps are emptied either way, so
        // the next playback starts with no stale entries.
        if (mc.f_91073_ != null) for (Entity e : LIVE.values()) mc.f_91073_.m_171642_(e.m_19879_(), Entity.RemovalReason.DISCARDED);
        LIVE.clear(); LAST.clear(); PLACED.clear();
    }

    /** Reconcile the live set to the clip at this instant and pose each member. */
    static void tick(Minecraft mc, CinemaScript script, BlockPos origin, float t) {
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        for (CinemaScript.Prop p : script.props) {
            // Both ends are inclusive: with t0 = 2 and t1 = 5 the prop exists at t = 2 and at t =
            // 5.
            boolean on = t >= p.t0 && t <= p.t1;
            Entity e = LIVE.get(p);
            if (!on) {
                // The LAST entry is removed along with the entity, so if the prop re-enters its
                // window, the new spawn writes its full transformation again.
                if (e != null) { level.m_171642_(e.m_19879_(), Entity.RemovalReason.DISCARDED); LIVE.remove(p); LAST.remove(p); }
                continue;
            }
            if (e == null) {
                e = spawn(level, p, origin, t);
                // A failed spawn is not recorded, so spawn is attempted again on every tick while
                // the prop stays inside its window.
                if (e == null) continue;
                LIVE.put(p, e);
            }
            // After a fresh spawn this poses the entity a second time, now with first false.
            pose(e, p, origin, t, false);
        }
    }

    /** Zero-allocation pose into a caller scratch array:
     *  x y z yaw pitch roll sx sy sz — returns the active key. */
    private static CinemaScript.PropKey at(CinemaScript.Prop p, float t, float[] out) {
        // Keys must be non-empty and sorted by time. The scan leaves i at the last key whose time
        // is at or before t, or at 0 when t precedes every key.
        List<CinemaScript.PropKey> keys = p.keys;
        int i = 0;
        while (i + 1 < keys.size() && keys.get(i + 1).t() <= t) i++;
        CinemaScript.PropKey a = keys.get(i);
        // A next key marked cut gives no blend, so the pose holds key a and jumps when the cut
        // key's time arrives.
        CinemaScript.PropKey b = i + 1 < keys.size() && !keys.get(i + 1).cut() ? keys.get(i + 1) : null;
        // Example: keys at 2 and 5 with t = 3 give u = 1/3, smoothstep s ≈ 0.259, and linear s ≈
        // 0.333; the 1e-4 floor keeps two keys at the same time from dividing by zero.
        float u = b == null || t <= a.t() ? 0 : Mth.m_14036_((t - a.t()) / Math.max(1e-4f, b.t() - a.t()), 0, 1);
        if (b == null) b = a;
        float s = u * u * (3 - 2 * u); // smoothstep; "ease":"lin" in extras switches to linear
        String ease = p.extra.has("ease") ? p.extra.get("ease").getAsString() : "smooth";
        if (ease.equals("lin")) s = u;
        out[0] = (float) Mth.m_14139_(s, a.x(), b.x());
        out[1] = (float) Mth.m_14139_(s, a.y(), b.y());
        out[2] = (float) Mth.m_14139_(s, a.z(), b.z());
        // Only yaw passes its difference through CinemaScript.wrap before scaling; pitch, roll and
        // scale blend their raw values.
        out[3] = a.yaw() + CinemaScript.wrap(b.yaw() - a.yaw()) * s;
        out[4] = Mth.m_14179_(s, a.pitch(), b.pitch());
        out[5] = Mth.m_14179_(s, a.roll(), b.roll());
        out[6] = Mth.m_14179_(s, a.sx(), b.sx());
        out[7] = Mth.m_14179_(s, a.sy(), b.sy());
        out[8] = Mth.m_14179_(s, a.sz(), b.sz());
        // The returned key is the one at or before t, not the blended pose.
        return a;
    }

    /**
     * Shared scratch filled by at and shifted by ride. spawn, display and pose all overwrite it,
     * so any value read from it must be used before the next such call.
     */
    private static final float[] POSE = new float[9];

    private static Entity spawn(ClientLevel level, CinemaScript.Prop p, BlockPos origin, float t) {
        at(p, t, POSE);
        ride(p, t);
        // World coordinates are taken here because display later calls at again and overwrites
        // POSE.
        double x = origin.m_123341_() + POSE[0], y = origin.m_123342_() + POSE[1], z = origin.m_123343_() + POSE[2];
        Entity e;
        try {
            switch (p.type) {
                case "block" -> {
                    Display.BlockDisplay d = EntityType.f_268573_.m_20615_(level);
                    if (d == null) return null;
                    d.m_7678_(x, y, z, 0, 0);
                    CompoundTag tag = d.m_20240_(new CompoundTag());
                    // p.what is parsed as a block-state string against the level's block registry.
                    tag.m_128365_("block_state", NbtUtils.m_129202_(
                            BlockStateParser.m_245437_(level.m_246945_(Registries.f_256747_), p.what, false)
                                    .f_234748_()));
                    // Block displays are centred so they pivot on their middle; item displays are
                    // not.
                    display(tag, p, true);
                    d.m_20258_(tag);
                    e = d;
                }
                case "item" -> {
                    Display.ItemDisplay d = EntityType.f_268643_.m_20615_(level);
                    if (d == null) return null;
                    d.m_7678_(x, y, z, 0, 0);
                    CompoundTag tag = d.m_20240_(new CompoundTag());
                    tag.m_128365_("item", stack(p).m_41739_(new CompoundTag()));
                    // With no "mode" extra the item display mode is "fixed".
                    tag.m_128359_("item_display", p.extra.has("mode") ? p.extra.get("mode").getAsString() : "fixed");
                    display(tag, p, false);
                    d.m_20258_(tag);
                    e = d;
                }
                case "painting" -> {
                    // Facing defaults to south, and an unknown facing name also falls back to
                    // SOUTH below.
                    Direction dir = Direction.m_122402_(p.extra.has("facing")
                            ? p.extra.get("facing").getAsString() : "south");
                    Holder<PaintingVariant> variant = BuiltInRegistries.f_257051_
                            .m_203636_(ResourceKey.m_135785_(Registries.f_256836_, new ResourceLocation(p.what)))
                            .orElse(null);
                    // An unknown painting variant spawns nothing, and tick retries it each tick.
                    if (variant == null) return null;
                    e = new Painting(level, BlockPos.m_274561_(x, y, z),
                            dir == null ? Direction.SOUTH : dir, variant);
                }
                case "frame" -> {
                    Direction dir = Direction.m_122402_(p.extra.has("facing")
                            ? p.extra.get("facing").getAsString() : "south");
                    ItemFrame f = new ItemFrame(level, BlockPos.m_274561_(x, y, z),
                            dir == null ? Direction.SOUTH : dir);
                    f.m_31789_(stack(p), false);
                    if (p.extra.has("rotation")) f.m_31770_(p.extra.get("rotation").getAsInt());
                    if (p.extra.has("invisible") && p.extra.get("invisible").getAsBoolean()) f.m_6842_(true);
                    e = f;
                }
                case "mesh" -> {
                    CinemaRigEntity m = new CinemaRigEntity(level, "");
                    m.special = "prop";
                    // The mesh entity keeps a reference to the prop; its pose comes from meshPose.
                    m.prop = p;
                    m.m_6034_(x, y, z);
                    e = m;
                }
                case "boat" -> {
                    Boat b = new Boat(level, x, y, z);
                    b.m_28464_(Boat.Type.m_38432_(p.what));
                    e = b;
                }
                default -> {
                    // Any type not handled above is treated as an entity type id taken from
                    // p.what.
                    EntityType<?> type = EntityType.m_20632_(p.what).orElse(null);
                    if (type == null) return null;
                    e = type.m_20615_(level);
                    if (e == null) return null;
                    e.m_7678_(x, y, z, POSE[3], POSE[4]);
                    if (p.extra.has("nbt")) {
                        CompoundTag tag = e.m_20240_(new CompoundTag());
                        // Extra "nbt" text is parsed and merged over the entity's saved tag, then
                        // loaded back.
                        tag.m_128391_(TagParser.m_129359_(p.extra.get("nbt").getAsString()));
                        e.m_20258_(tag);
                    }
                    e.m_20225_(true);
                    if (e instanceof Mob m) m.m_21557_(true);
                }
            }
        } catch (Exception ex) {
            // Any failure while building the entity is logged and returns null, so the same
            // warning can repeat every tick the prop is in its window.
            VelvaRix.LOGGER.warn("[VelvaRix] cinema prop {} ({} {}) skipped: {}",
                    p.id, p.type, p.what, ex.toString());
            return null;
        }
        // The entity gets an id from Cinema.nextEntityId, is added to the level under that id, and
        // is posed once with first true.
        e.m_20234_(Cinema.nextEntityId());
        level.m_104627_(e.m_19879_(), e);
        pose(e, p, origin, t, true);
        return e;
    }

    private static ItemStack stack(CinemaScript.Prop p) {
        ItemStack s = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(p.what)));
        // Unparsable "nbt" text is ignored, and the stack is returned without it.
        if (p.extra.has("nbt")) try {
            s.m_41751_(TagParser.m_129359_(p.extra.get("nbt").getAsString()));
        } catch (Exception ignored) {}
        return s;
    }

    /** Static display settings + the initial transformation matrix. */
    private static void display(CompoundTag tag, CinemaScript.Prop p, boolean centre) {
        // A time of -1e9 comes before any key, so i stays 0 and u is 0, giving exactly the first
        // key's pose.
        at(p, -1e9f, POSE);
        tag.m_128405_("interpolation_duration", 0);
        tag.m_128405_("start_interpolation", 0);
        tag.m_128350_("shadow_radius", 0);
        tag.m_128350_("view_range", 4);
        if (p.extra.has("glow")) {
            CompoundTag b = new CompoundTag();
            // One "glow" value sets both sky and block brightness.
            int lv = p.extra.get("glow").getAsInt();
            b.m_128405_("sky", lv);
            b.m_128405_("block", lv);
            tag.m_128365_("brightness", b);
        }
        tag.m_128365_("transformation", transform(POSE, centre));
    }

    /** Mesh composite pose — base pose plus relative rig and continuous animation. */
    static void meshPose(CinemaScript.Prop p, float t, float[] out) {
        // Uses the same rig conversion as ride, but writes into the caller's array. Spin and bob
        // here follow the script time t, whereas pose drives them from Cinema.clock(0).
        at(p, t, out);
        JsonObject x = p.extra;
        if (x.has("on")) {
            double[] w = new double[3];
            String rig = x.get("on").getAsString();
            if (CinemaRigs.toStage(Cinema.script(), rig, t, out[0], out[1], out[2], w)) {
                out[0] = (float) w[0];
                out[1] = (float) w[1];
                out[2] = (float) w[2];
                out[3] += CinemaRigs.yaw(Cinema.script(), rig, t);
            }
        }
        if (x.has("spin")) out[3] += t * x.get("spin").getAsFloat();
        if (x.has("bob")) {
            double amp = x.getAsJsonArray("bob").get(0).getAsDouble(),
                    period = x.getAsJsonArray("bob").get(1).getAsDouble();
            // Example: amp 0.25, period 2, t = 0.5 gives sin(π/2) = 1, so the height rises by
            // 0.25.
            out[1] += (float) (amp * Math.sin(t / period * Math.PI * 2));
        }
    }

    /** Convert POSE to stage space if the prop rides a rig. */
    private static void ride(CinemaScript.Prop p, float t) {
        if (!p.extra.has("on")) return;
        String rig = p.extra.get("on").getAsString();
        double[] w = new double[3];
        // If toStage reports false, POSE keeps its script-space values and the rig's yaw is not
        // added.
        if (CinemaRigs.toStage(Cinema.script(), rig, t, POSE[0], POSE[1], POSE[2], w)) {
            POSE[0] = (float) w[0];
            POSE[1] = (float) w[1];
            POSE[2] = (float) w[2];
            POSE[3] += CinemaRigs.yaw(Cinema.script(), rig, t);
        }
    }

    /** Display transformation: yaw/pitch/roll rotation, scale, and when centred a translation of
     *  -0.5 * scale rotated along so the shape pivots on its centre. */
    static CompoundTag transform(float[] k, boolean centre) {
        // Yaw is negated before rotating about Y, then pitch about X and roll about Z are applied
        // in that order.
        Quaternionf q = new Quaternionf()
                .rotateY((float) Math.toRadians(-k[3]))
                .rotateX((float) Math.toRadians(k[4]))
                .rotateZ((float) Math.toRadians(k[5]));
        Vector3f scale = new Vector3f(k[6], k[7], k[8]);
        // Example: scale (2, 1, 1) gives a shift of (-1, -0.5, -0.5) before rotation, so the
        // scaled unit shape sits centred on the entity position.
        Vector3f shift = centre ? new Vector3f(-0.5f * k[6], -0.5f * k[7], -0.5f * k[8]).rotate(q)
                : new Vector3f();
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(shift.x, shift.y, shift.z));
        t.m_128365_("left_rotation", floats(q.x, q.y, q.z, q.w));
        t.m_128365_("scale", floats(scale.x, scale.y, scale.z));
        t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    private static ListTag floats(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.m_128566_(v));
        return list;
    }

    /**
     * Writes the interpolated pose to an already spawned entity. How it is written depends on the
     * entity kind: displays get a transformation tag, rig meshes get pinned positions, ordinary
     * entities get pinned position and heading, and paintings and frames are left as spawned.
     */
    private static void pose(Entity e, CinemaScript.Prop p, BlockPos origin, float t, boolean first) {
        at(p, t, POSE);
        ride(p, t);
        JsonObject x = p.extra;
        double bob = 0, roll = 0, pitchSway = 0;
        if (x.has("bob")) {
            // Java's % keeps the hash's sign, so each prop's bob phase is offset by a whole value
            // from -6 to 6.
            float clock = Cinema.clock(0) + p.id.hashCode() % 7;
            double amp = x.getAsJsonArray("bob").get(0).getAsDouble(),
                    period = x.getAsJsonArray("bob").get(1).getAsDouble(),
                    sway = x.getAsJsonArray("bob").size() > 2
                            ? x.getAsJsonArray("bob").get(2).getAsDouble() : 0;
            bob = amp * Math.sin(clock / period * Math.PI * 2);
            roll = sway * Math.sin(clock / period * Math.PI * 2 + 1.1);
            // Pitch sway runs at half the sway amplitude over a period 1.3 times longer. Its phase
            // offset differs from the roll's, so the two do not move in lockstep.
            pitchSway = sway * 0.5 * Math.sin(clock / (period * 1.3) * Math.PI * 2 + 0.4);
        }
        double wx = origin.m_123341_() + POSE[0], wy = origin.m_123342_() + POSE[1] + bob, wz = origin.m_123343_() + POSE[2];
        // A prop with one key and none of bob, spin or on never changes pose after spawn.
        boolean moves = p.keys.size() > 1 || x.has("bob") || x.has("spin") || x.has("on");
        if (e instanceof Display d) {
            // Displays carry their own interpolated transformation, so a prop with a single key
            // and no bob, spin or rig is never rewritten after spawn.
            if (!first && !moves) return; // static prop: spawn pose is final
            // The copy lets sway and spin change this frame's angles without altering POSE.
            float[] k = POSE.clone();
            k[5] += (float) roll;
            k[4] += (float) pitchSway;
            if (x.has("spin")) k[3] += Cinema.clock(0) * x.get("spin").getAsFloat();
            e.m_6034_(wx, wy, wz);
            e.f_19854_ = first ? wx : e.f_19854_;
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("transformation", transform(k, p.type.equals("block")));
            // The first write snaps into place; later writes ask the display to blend over 2.
            tag.m_128405_("interpolation_duration", first ? 0 : 2);
            tag.m_128405_("start_interpolation", 0);
            String key = tag.toString();
            // Identical tag text means nothing changed, so the entity is not rewritten.
            if (key.equals(LAST.get(p))) return;
            LAST.put(p, key);
            // The partial tag is merged into the display's full saved tag and loaded back, which
            // keeps its other settings.
            CompoundTag full = d.m_20240_(new CompoundTag());
            full.m_128391_(tag);
            d.m_20258_(full);
        } else if (e instanceof Painting || e instanceof ItemFrame) {
            // paintings and frames keep the placement they were spawned with
        } else if (e instanceof CinemaRigEntity) {
            e.m_6034_(wx, wy, wz);
            // Previous and current positions are set equal, so the mesh is drawn exactly at the
            // new spot with no blend from the old one.
            e.f_19790_ = wx; e.f_19854_ = wx;
            e.f_19791_ = wy; e.f_19855_ = wy;
            e.f_19792_ = wz; e.f_19856_ = wz;
        } else {
            // entities step & lerp towards position+rotation every frame; pin both
            double[] was = PLACED.get(p);
            // Without a stored placement, the previous position defaults to the current one.
            double ox = was != null ? was[0] : wx, oy = was != null ? was[1] : wy, oz = was != null ? was[2] : wz;
            PLACED.put(p, new double[]{wx, wy, wz, 0});
            e.m_20242_(true);
            e.f_19794_ = true;
            e.m_6034_(wx, wy, wz);
            e.f_19854_ = first ? wx : ox;
            e.f_19855_ = first ? wy : oy;
            e.f_19856_ = first ? wz : oz;
            // The old-position fields are set to the same previous position as the pair above.
            e.f_19790_ = e.f_19854_; e.f_19791_ = e.f_19855_; e.f_19792_ = e.f_19856_;
            float yaw = POSE[3];
            float pitch = POSE[4];
            if (x.has("face") && x.get("face").getAsString().equals("path") && !first) {
                double dx = wx - ox, dz = wz - oz, dy = wy - oy;
                if (dx * dx + dz * dz > 1e-5) {
                    // Example: moving only along +x (dx = 1, dz = 0) gives atan2(-1, 0) = -90°
                    // yaw, and climbing gives negative pitch.
                    yaw = (float) (Math.atan2(-dx, dz) * 180 / Math.PI);
                    pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180 / Math.PI);
                } else yaw = e.m_146908_(); // standing still keeps the current heading
            }
            double[] prevRot = was != null && was.length > 4 ? was : null;
            e.f_19859_ = first || prevRot == null ? yaw : (float) prevRot[4];
            e.f_19860_ = first || prevRot == null ? pitch : (float) prevRot[5];
            PLACED.put(p, new double[]{wx, wy, wz, 0, yaw, pitch});
            e.m_146922_(yaw);
            e.m_146926_(pitch);
            if (e instanceof LivingEntity living) {
                // vanilla lerps body/head towards yRot each tick too — pin all three
                living.f_20884_ = first ? yaw : living.f_20883_;
                living.f_20883_ = yaw;
                living.f_20886_ = first ? yaw : living.f_20885_;
                living.f_20885_ = yaw;
            }
            // Zero motion keeps the entity from drifting between pose calls.
            e.m_20256_(Vec3.f_82478_);
        }
    }

}
