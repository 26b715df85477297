package com.velvarix.client;

import com.velvarix.client.render.WorldLabels;
import com.velvarix.client.widget.Ink;
import com.velvarix.entity.ShipEntity;
import com.velvarix.net.s2c.S2CCompany;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The cannon aim, drawn in the world: a dashed arc from the barrel to where
 * the shell will land and a ring at the landing, plus marks on the HUD for
 * the ships the shell could reach.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class CannonAim {
    private CannonAim() {
    }

    /** Shell speed per tick. */
    private static final double SPEED = 3.0;
    private static final double GRAVITY = 0.008;
    private static final int STEPS = 120;

    private static long kickAt;

    // How far around the ship other hulls are looked for.
    private static final double LEAD_RANGE = 230;

    private static List<Vec3> arc(Minecraft mc, ShipEntity ship, float partial) {
        LocalPlayer player = mc.f_91074_;
        // Pitch is held to the range the guns can aim, whatever the player looks at.
        float pitch = Mth.m_14036_(player.m_5686_(partial), -25.0F, 35.0F);
        float yaw = player.m_5675_(partial);
        int gun = ClientSeaShips.aimedGun();
        // No gun chosen gives an empty arc, and onRender then draws nothing.
        if (gun < 0) {
            return List.of();
        }
        // The render position is interpolated; the arc is drawn off it so the
        // line stays on the deck as the hull moves.
        Vec3 drift = new Vec3(
                Mth.m_14139_(partial, ship.f_19854_, ship.m_20185_()) - ship.m_20185_(),
                Mth.m_14139_(partial, ship.f_19855_, ship.m_20186_()) - ship.m_20186_(),
                Mth.m_14139_(partial, ship.f_19856_, ship.m_20189_()) - ship.m_20189_());
        Vec3 from = ship.muzzle(gun).m_82549_(drift);
        float radian = pitch * 0.017453292F;
        float a = yaw * 0.017453292F;
        Vec3 look = new Vec3(-Mth.m_14031_(a) * Mth.m_14089_(radian), -Mth.m_14031_(radian),
                Mth.m_14089_(a) * Mth.m_14089_(radian));
        // The hull's horizontal motion carries the shot.
        Vec3 velocity = look.m_82490_(SPEED);
        // Only the hull's horizontal motion is added, never its vertical motion.
        velocity = velocity.m_82520_(ship.m_20184_().f_82479_, 0, ship.m_20184_().f_82481_);

        List<Vec3> points = new ArrayList<>();
        Vec3 position = from;
        points.add(position);
        // The arc runs until the shell would land on the water or a block in it.
        for (int i = 0; i < STEPS; i++) {
            Vec3 next = position.m_82549_(velocity);
            BlockPos blockPos = BlockPos.m_274446_(next);
            boolean water = !mc.f_91073_.m_6425_(blockPos).m_76178_();
            // A block whose collision shape is empty, such as air or grass, does not stop the arc.
            boolean landed = !mc.f_91073_.m_8055_(blockPos).m_60812_(mc.f_91073_, blockPos).m_83281_();
            // The point that hits is kept as the last point, so the ring sits on the surface that
            // was struck.
            if (water || landed) {
                points.add(next);
                break;
            }
            position = next;
            points.add(position);
            // Drag first, then gravity, once per tick; the lead time in leads assumes the same
            // 0.99 drag.
            velocity = velocity.m_82490_(0.99).m_82520_(0, -GRAVITY, 0);
        }
        return points;
    }

    /** Marks the moment of your own shot, for the camera recoil. */
    public static void kick() {
        kickAt = Util.m_137550_();
    }

    /** A short recoil on the camera after your own shot. */
    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        long since = Util.m_137550_() - kickAt;
        // A zero kickAt means no shot has been fired yet; the recoil lasts 380 ms.
        if (kickAt == 0 || since > 380) {
            return;
        }
        // t runs from 1 down to 0; squaring it makes the recoil strongest at the shot and die away
        // gently.
        float t = 1.0F - since / 380.0F;
        float kick = t * t;
        event.setPitch(event.getPitch() - kick * 3.2F);
        event.setRoll(event.getRoll() + Mth.m_14031_(since * 0.09F) * kick * 2.4F);
        event.setYaw(event.getYaw() + Mth.m_14031_(since * 0.13F) * kick * 0.8F);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_ || !ClientSeaShips.gunner()) {
            return;
        }
        ShipEntity ship = ClientSea.aboard();
        if (ship == null) {
            return;
        }
        // Marks are rebuilt each frame before the HUD reads them; if there is no arc they stay
        // empty and the HUD draws nothing.
        LEADS.clear();
        List<Vec3> arc = arc(mc, ship, event.getPartialTick());
        if (arc.size() < 2) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normal = pose.m_85850_().m_252943_();
        // While the guns reload, the arc goes grey.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer lines = buffers.m_6299_(Types.AIM);
        boolean ready = ClientSeaShips.reload() <= 0;
        int red = ready ? 255 : 170;
        int green = ready ? 200 : 170;
        int blue = ready ? 90 : 170;
        for (int i = 0; i + 1 < arc.size(); i++) {
            // A dashed line: every other segment is skipped.
            if (i % 2 == 1) {
                continue;
            }
            Vec3 a = arc.get(i);
            Vec3 b = arc.get(i + 1);
            // Fades along the arc.
            int alpha = (int) (220 * (1.0F - 0.6F * i / arc.size()));
            line(lines, matrix, normal, a, b, red, green, blue, alpha);
        }

        // The landing ring, flat over the end of the arc.
        Vec3 end = arc.get(arc.size() - 1);
        // This call also fills the marks for the HUD, so it runs every frame the arc is drawn.
        boolean onTarget = leads(mc, ship, arc.get(0), end, event.getPartialTick(), lines, matrix, normal);
        double radius = 1.2;
        Vec3 prev = null;
        for (int i = 0; i <= 16; i++) {
            double angle = i / 16.0 * Math.PI * 2;
            Vec3 a = new Vec3(end.f_82479_ + Math.cos(angle) * radius, end.f_82480_ + 0.15,
                    end.f_82481_ + Math.sin(angle) * radius);
            if (prev != null) {
                // A hit paints the ring green, a miss keeps it red.
                if (onTarget) {
                    line(lines, matrix, normal, prev, a, 110, 235, 120, 255);
                } else {
                    line(lines, matrix, normal, prev, a, 255, 90, 70, 230);
                }
            }
            prev = a;
        }

        // The buffer is flushed here while the camera translation is still pushed on the pose.
        buffers.m_109912_(Types.AIM);
        pose.m_85849_();
    }

    /** Drawn on top of the sky, terrain and water. */
    private static final class Types extends RenderType {
        private Types() {
            super("velvarix_aim_types", DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, false,
                    () -> {}, () -> {});
        }

        static final RenderType AIM = m_173215_("velvarix_cannon_aim",
                DefaultVertexFormat.f_85815_,
                VertexFormat.Mode.QUADS, 8192, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(Types.f_173091_)
                        .m_110685_(Types.f_110139_)
                        .m_110675_(Types.f_110127_)
                        .m_110663_(Types.f_110111_)
                        .m_110661_(Types.f_110110_)
                        .m_110687_(Types.f_110115_)
                        .m_110691_(false));
    }

    /**
     * A ship the shell could reach: where to aim at it, where it is now,
     * whether the current landing point falls on it, and the range.
     */
    private record Lead(Vec3 at, Vec3 ship, boolean hit, double distance) {
    }

    private static final List<Lead> LEADS = new ArrayList<>();
    private static final float WIDTH = 0.07F;

    /**
     * Only this field sets the beam half thickness; WIDTH is not read.
     */
    private static float width = 0.07F;

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null || !ClientSeaShips.gunner() || LEADS.isEmpty()) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        if (!WorldLabels.available(g)) {
            return;
        }
        WorldLabels.begin(g);
        try {
            for (Lead lead : LEADS) {
                WorldLabels.Spot at = WorldLabels.project(lead.at());
                if (at == null) {
                    continue;
                }
                int cx = Math.round(at.x());
                int cy = Math.round(at.y());
                // A dotted line from the ship to its mark.
                int colour = lead.hit() ? -10818696 : -30166;
                WorldLabels.Spot from = WorldLabels.project(lead.ship());
                if (from != null) {
                    float dx = cx - from.x();
                    float dy = cy - from.y();
                    float len = (float) Math.sqrt(dx * dx + dy * dy);
                    // Dots every 4 pixels, ending 7 pixels before the mark so they do not run into
                    // the diamond.
                    for (float d = 4; d < len - 7; d += 4) {
                        int px = Math.round(from.x() + dx * d / len);
                        int py = Math.round(from.y() + dy * d / len);
                        g.m_280509_(px, py, px + 1, py + 1, Ink.alpha(colour, 0.7F));
                    }
                }
                int r = lead.hit() ? 7 : 6;
                // A diamond outline over a dark shadow, so it shows against the water.
                for (int i = 0; i <= r; i++) {
                    int w = r - i;
                    for (int[] p : new int[][]{{cx - w, cy - i}, {cx + w, cy - i}, {cx - w, cy + i}, {cx + w, cy + i}}) {
                        g.m_280509_(p[0] - 1, p[1] - 1, p[0] + 2, p[1] + 2, 0x90000000);
                    }
                }
                for (int i = 0; i <= r; i++) {
                    int w = r - i;
                    g.m_280509_(cx - w, cy - i, cx - w + 1, cy - i + 1, colour);
                    g.m_280509_(cx + w, cy - i, cx + w + 1, cy - i + 1, colour);
                    g.m_280509_(cx - w, cy + i, cx - w + 1, cy + i + 1, colour);
                    g.m_280509_(cx + w, cy + i, cx + w + 1, cy + i + 1, colour);
                }
                g.m_280509_(cx - 1, cy - 1, cx + 2, cy + 2, colour);
                // The range to the mark, in metres.
                String metres = Math.round(lead.distance()) + " м";
                int tw = mc.f_91062_.m_92895_(metres);
                g.m_280509_(cx - tw / 2 - 2, cy + r + 3, cx + tw / 2 + 2, cy + r + 13, 0x90000000);
                g.m_280056_(mc.f_91062_, metres, cx - tw / 2, cy + r + 4, colour, false);
            }
        } finally {
            WorldLabels.end(g);
        }
    }

    /**
     * Adds a mark for every other sailing ship the shell could reach, and
     * says whether the current landing point falls on any of them.
     */
    private static boolean leads(Minecraft mc, ShipEntity own, Vec3 muzzle, Vec3 landing,
                                 float partial, VertexConsumer lines, Matrix4f matrix, Matrix3f normal) {
        boolean covered = false;
        S2CCompany company = ClientCompany.get();
        String clan = company == null ? null : company.name;
        for (ShipEntity other : mc.f_91073_.m_45976_(
                ShipEntity.class, own.m_20191_().m_82377_(LEAD_RANGE, 40, LEAD_RANGE))) {
            // Only other hulls that are sailing and not wrecked can be marks.
            if (other == own || !other.sailing() || other.wrecked()) {
                continue;
            }
            // Your own ships are not marks.
            UUID owner = other.ownerId();
            if (owner != null && mc.f_91074_ != null && owner.equals(mc.f_91074_.m_20148_())) {
                continue;
            }
            // Nor are the ships of your company.
            if (owner != null && clan != null && !clan.isEmpty()) {
                boolean mate = false;
                for (ClientSeaShips.Ship s : ClientSeaShips.ships()) {
                    // The loop does not stop at the first match, so every listed ship is checked.
                    if (s.owner().equals(owner) && clan.equals(s.clan())) {
                        mate = true;
                    }
                }
                if (mate) {
                    continue;
                }
            }
            // Where the hull is now, and how far it moves per tick.
            double x = Mth.m_14139_(partial, other.f_19854_, other.m_20185_());
            double z = Mth.m_14139_(partial, other.f_19856_, other.m_20189_());
            // Motion per tick is taken from the last two positions, so a hull that turns is led
            // along a straight line.
            double vx = other.m_20185_() - other.f_19854_;
            double vz = other.m_20189_() - other.f_19856_;
            double distance = Math.hypot(x - muzzle.f_82479_, z - muzzle.f_82481_);
            // Refine the flight time against where the hull will be.
            double t = distance / SPEED;
            double px = x;
            double pz = z;
            boolean reaches = true;
            // Six rounds of guessing the flight time, moving the hull on by that time and
            // re-measuring; each round uses the lead from the round before.
            for (int i = 0; i < 6; i++) {
                px = x + vx * t;
                pz = z + vz * t;
                double d = Math.hypot(px - muzzle.f_82479_, pz - muzzle.f_82481_);
                // Drag alone caps the horizontal reach below 300 blocks, and the log above has no
                // answer at 300 or beyond; 285 stops short of that limit.
                if (d >= 285.0) {
                    reaches = false;
                    break;
                }
                // Ticks for a shell slowed by drag to cover the distance d.
                t = Math.log(1.0 - d / 300.0) / Math.log(0.99);
            }
            if (!reaches) {
                continue;
            }
            // Whether the current landing point falls on the hull at its lead.
            boolean safe = Math.hypot(landing.f_82479_ - px, landing.f_82481_ - pz)
                    <= Math.max(1.6, ShipEntity.hullHalfWidth(other.hull()));
            covered |= safe;
            LEADS.add(new Lead(new Vec3(px, other.m_20186_() + 1.2, pz), new Vec3(x, other.m_20186_() + 1.2, z),
                    safe, Math.hypot(px - muzzle.f_82479_, pz - muzzle.f_82481_)));
        }
        return covered;
    }

    /** Draws a segment as two crossed beams, so it has thickness. */
    private static void line(VertexConsumer lines, Matrix4f matrix, Matrix3f normal,
                             Vec3 a, Vec3 b, int r, int g, int bl, int alpha) {
        float dx = (float) (b.f_82479_ - a.f_82479_);
        float dy = (float) (b.f_82480_ - a.f_82480_);
        float dz = (float) (b.f_82481_ - a.f_82481_);
        float length = Mth.m_14116_(dx * dx + dy * dy + dz * dz);
        // Segments of almost zero length are skipped so the division below stays finite.
        if (length < 1.0E-4F) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        // One beam across, horizontally, and a second one perpendicular to
        // both the segment and the first.
        float sx = -dz;
        float sz = dx;
        float sl = Mth.m_14116_(sx * sx + sz * sz);
        if (sl < 1.0E-4F) {
            sx = 1;
            sz = 0;
            sl = 1;
        }
        sx = sx / sl * width;
        sz = sz / sl * width;
        // Cross product of the segment and the side beam, giving the second beam's direction.
        float ux = dy * sz;
        float uy = dz * sx - dx * sz;
        float uz = -dy * sx;
        float ul = Mth.m_14116_(ux * ux + uy * uy + uz * uz);
        if (ul < 1.0E-4F) {
            ux = 0;
            uy = width;
            uz = 0;
        } else {
            ux = ux / ul * width;
            uy = uy / ul * width;
            uz = uz / ul * width;
        }
        strip(lines, matrix, a, b, sx, 0, sz, r, g, bl, alpha);
        strip(lines, matrix, a, b, ux, uy, uz, r, g, bl, alpha);
    }

    /** One beam, as quads, both faces, so no angle loses it. */
    private static void strip(VertexConsumer lines, Matrix4f matrix, Vec3 a, Vec3 b,
                              float ox, float oy, float oz, int r, int g, int bl, int alpha) {
        float ax = (float) a.f_82479_;
        float ay = (float) a.f_82480_;
        float az = (float) a.f_82481_;
        float bx = (float) b.f_82479_;
        float by = (float) b.f_82480_;
        float bz = (float) b.f_82481_;
        lines.m_252986_(matrix, ax - ox, ay - oy, az - oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, ax + ox, ay + oy, az + oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, bx + ox, by + oy, bz + oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, bx - ox, by - oy, bz - oz).m_6122_(r, g, bl, alpha).m_5752_();
        // The other way round: the same four, walked backwards.
        lines.m_252986_(matrix, bx - ox, by - oy, bz - oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, bx + ox, by + oy, bz + oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, ax + ox, ay + oy, az + oz).m_6122_(r, g, bl, alpha).m_5752_();
        lines.m_252986_(matrix, ax - ox, ay - oy, az - oz).m_6122_(r, g, bl, alpha).m_5752_();
    }
}
