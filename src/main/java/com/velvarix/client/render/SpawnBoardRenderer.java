package com.velvarix.client.render;

import com.velvarix.VelvaRixConfig;
import com.velvarix.Units;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.ClientSpawnBoards;
import com.velvarix.client.widget.Heads;
import com.velvarix.client.widget.Ink;
import com.velvarix.location.SpawnZone;
import com.velvarix.net.s2c.S2CSpawnBoards;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the spawn leaderboards as world-space billboards: a plain dark panel
 * for the paged boards and a rainbow-framed board for donors.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class SpawnBoardRenderer {
    /// World units per local unit.
    private static final float SCALE = 0.02F;
    /// Full-bright packed light.
    private static final int LIGHT = 15728880;
    /// Boards further away than this are not drawn.
    private static final double DRAW_REACH = 96.0D;
    /// Reach for *aiming* at it — much shorter than what it's drawn from.
    private static final double TURN_REACH = 20.0D;

    // Podium colours: first, second, third.
    private static final int[] PODIUM = { -670398, -2695966, -2519468 };
    private static final int PANEL = -16050656;
    private static final int DONOR_PANEL = -15463644;
    private static final int FISHER = -1733377;
    /// Size of a player head icon, in local units.
    private static final int HEAD = 9;

    private SpawnBoardRenderer() {}

    /** Time of the last spark particle, in milliseconds. */
    private static long lastSpark;

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Cleared every frame before drawing, so the aimed slot is only set while some board is
        // aimed at in this frame.
        ClientSpawnBoards.clearAimed();
        for (int slot = 0; slot < ClientSpawnBoards.slots(); slot++) {
            drawBoard(event, slot);
        }
    }

    private static void drawBoard(RenderLevelStageEvent event, int slot) {
        Minecraft mc = Minecraft.m_91087_();
        S2CSpawnBoards state = ClientSpawnBoards.get(slot);
        // Slot 1 holds the donor board.
        boolean donors = (slot == 1);
        if (state == null || state.boards.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (!mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN)) return;
        // The donor board has its own layout and animation and does not use the paged layout
        // below.
        if (donors) { drawDonors(event, state); return; }

        Vec3 cam = event.getCamera().m_90583_();
        Vec3 pos = new Vec3(state.x, state.y, state.z);
        double dist = cam.m_82554_(pos);
        if (dist > DRAW_REACH) return;
        // Skip boards outside the view frustum.
        if (!visible(event, pos)) return;

        Font font = mc.f_91062_;
        int pages = state.boards.size();
        // floorMod keeps the page in 0..pages-1 even when the client page counter is negative or
        // larger than the page count; pages is at least one because empty boards return early.
        int page = donors ? 0 : Math.floorMod(ClientSpawnBoards.page(), pages);
        S2CSpawnBoards.Board b = state.boards.get(page);
        Component title = Component.m_237115_(b.titleKey());
        Component hint = Component.m_237115_(donors
                ? "leaderboard.velvarix.donors_hint" : "leaderboard.velvarix.turn");
        // At most ten ranked rows are drawn; the layout always reserves ten rows, and unused ones
        // show a dash.
        int rows = Math.min(10, b.rows().size());

        // Pre-format the numbers so the panel can size itself to the longest
        // one — "1 234 567" is wider than "99" and shouldn't overflow.
        int rankW = font.m_92895_("10."), nameW = font.m_92895_("MMMMMMMMMMMM"),
                amountW = font.m_92895_("000 000 000");
        String[] amounts = new String[rows];
        for (int i = 0; i < rows; i++) {
            S2CSpawnBoards.Row r = b.rows().get(i);
            nameW = Math.max(nameW, font.m_92895_(r.name()));
            amounts[i] = Units.grouped(r.value());
            amountW = Math.max(amountW, font.m_92895_(amounts[i]));
        }

        final int padX = 12, padY = 10;
        final int row = font.f_92710_ + 5;
        // Title row (with the page dots under it), the ranks, and the hint row.
        int contentW = rankW + 8 + HEAD + 4 + nameW + 18 + amountW;
        // The panel widens to fit the widest of the row content, the title with room for the
        // chevrons, and the hint.
        int innerW = Math.max(contentW, Math.max(font.m_92852_(title) + 44, font.m_92852_(hint) + 12));
        int width = innerW + padX * 2;
        // Title row, 14 units of gap for the page dots, ten rows, then the hint row.
        int innerH = font.f_92710_ + 14 + 10 * row + 6 + font.f_92710_;
        int height = padY + innerH + padY;

        double yaw = Math.toRadians(state.yaw);
        // The board faces along the yaw direction, and right is perpendicular to it in the
        // horizontal plane; both are unit vectors, so dot products give world distances.
        Vec3 normal = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));

        // Within reach and with no screen open, intersect the view ray from the
        // camera with the panel plane to see whether the player aims at it.
        Vec3 look = mc.f_91074_.m_20252_(event.getPartialTick());
        double facing = look.m_82526_(normal);
        boolean aimed = false;
        // facing below zero means the view points into the panel's front face; the small margin
        // keeps near-parallel rays from dividing by almost zero.
        if (dist <= TURN_REACH && facing < -0.0001D && mc.f_91080_ == null) {
            // The ray parameter t at which cam + look*t meets the panel plane; facing is negative,
            // so t is positive only when the panel lies ahead of the camera.
            double t = pos.m_82546_(cam).m_82526_(normal) / facing;
            if (t > 0) {
                // The hit point relative to the panel centre, projected onto the panel's right
                // axis and world up, then divided by SCALE to get local units.
                Vec3 local = cam.m_82549_(look.m_82490_(t)).m_82546_(pos);
                double lx = local.m_82526_(right) / SCALE;
                double ly = -local.f_82480_ / SCALE; // local y is top-down
                // The panel is centred on pos, so a hit counts when it lies within half the width
                // and half the height on each axis.
                aimed = Math.abs(lx) <= width / 2.0 && Math.abs(ly) <= height / 2.0;
            }
        }
        if (aimed) ClientSpawnBoards.setAimed(slot);

        // Fade out over the last 24 blocks of draw range.
        float reach = (float) Mth.m_14008_((DRAW_REACH - dist) / 24.0, 0.0, 1.0);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
        // Rotates the local frame to the board's yaw, then the negative scale flips x and y so
        // local +x runs right and +y runs down, as text drawing expects.
        pose.m_252781_(Axis.f_252436_.m_252961_((float) -yaw));
        pose.m_85841_(-SCALE, -SCALE, SCALE); // local: +x right, +y down
        // Moves the origin to the top-left corner so the panel is centred on pos.
        pose.m_252880_(-width / 2.0F, -height / 2.0F, 0.0F);

        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer quads = buffers.m_6299_(RenderType.m_269058_());
        int accent = donors ? FISHER : PODIUM[0];

        // Panel background, plus the two chevrons that say there are other pages.
        rect(quads, m, 0, 0, width, height, 0, Ink.alpha(PANEL, 0.82F * reach));
        if (donors) {
            // One rule instead of arrows.
            int ruleY = padY + font.f_92710_ + 5;
            rect(quads, m, width / 2F - 30, ruleY, width / 2F + 30, ruleY + 1, -1.0F, Ink.alpha(accent, 0.7F * reach));
        } else {
            int ink = Ink.alpha(aimed ? -5706509 : -9666671, reach);
            chevron(quads, m, padX + 2, padY + 4, false, ink);
            chevron(quads, m, width - padX - 3, padY + 4, true, ink);
            // One dot per page, the current one highlighted.
            int dotsW = pages * 6 - 2;
            // Dots are 4 units wide with a 2 unit gap, so three pages take 3*6-2 = 16 units,
            // centred on the panel.
            int x0 = (width - dotsW) / 2;
            int dotY = padY + font.f_92710_ + 5;
            for (int p = 0; p < pages; p++) {
                rect(quads, m, x0 + p * 6, dotY, x0 + p * 6 + 4, dotY + 2, -1.0F,
                        Ink.alpha(p == page ? accent : -11771786, reach));
            }
        }
        int y = padY + font.f_92710_ + 14;
        // The row backgrounds span all ten slots so the panel looks the same whatever the number
        // of entries.
        for (int i = 0; i < 10; i++) {
            int top = y - 3, bottom = y + font.f_92710_ + 1;
            if (i < 3) {
                rect(quads, m, padX - 5, top, width - padX + 5, bottom, -1.0F, Ink.alpha(PODIUM[i], (i == 0 ? 0.18F : 0.11F) * reach));
                rect(quads, m, padX - 5, top, padX - 3, bottom, -1.5F, Ink.alpha(PODIUM[i], reach)); // podium stripe
            } else if (i % 2 == 1) {
                rect(quads, m, padX - 5, top, width - padX + 5, bottom, -1.0F, Ink.alpha(0xFFFFFFFF, 0.03F * reach));
            }
            y += row;
        }

        // Text and heads go on a plane in front of the panel.
        pose.m_252880_(0.0F, 0.0F, -3.0F);
        Matrix4f p = pose.m_85850_().m_252922_();

        // Title, then the ranked rows; empty slots show a dash.
        draw(font, title, (width - font.m_92852_(title)) / 2F, padY, Ink.alpha(accent, reach), p, buffers);
        y = padY + font.f_92710_ + 14;
        for (int i = 0; i < 10; i++) {
            if (i < rows) {
                S2CSpawnBoards.Row r = b.rows().get(i);
                int rank = i < 3 ? PODIUM[i] : -3549473;
                String rankStr = r.rank() + ".";
                draw(font, Component.m_237113_(rankStr), padX + rankW - font.m_92895_(rankStr), y, Ink.alpha(rank, reach), p, buffers);
                head(buffers, p, r.uuid(), padX + rankW + 7, y - 1, reach);
                draw(font, Component.m_237113_(r.name()), padX + rankW + 8 + HEAD + 4, y,
                        Ink.alpha(i < 3 ? rank : -1576714, reach), p, buffers);
                // Right-aligned value column.
                draw(font, Component.m_237113_(amounts[i]), width - padX - font.m_92895_(amounts[i]), y,
                        Ink.alpha(rank, reach), p, buffers);
            } else {
                draw(font, Component.m_237113_("-"), padX + rankW + 8 + HEAD + 4, y, Ink.alpha(-11771786, reach), p, buffers);
            }
            y += row;
        }
        float hintX = (width - font.m_92852_(hint)) / 2F;
        // The hint lights up while the panel is aimed at.
        draw(font, hint, hintX, height - padY - font.f_92710_ + 1,
                Ink.alpha(aimed && !donors ? -5706509 : -9666671, reach), p, buffers);

        // Flushes the buffers before the pose is popped, while the vertices built in this frame
        // are still current.
        buffers.m_109911_();
        pose.m_85849_();
    }

    /** Opaque colour for a hue; the hue wraps around every 1.0. */
    static int rainbow(float hue) {
        // Subtracting the floor wraps any hue, including a negative one, into 0..1; the result is
        // forced opaque.
        return 0xFF000000 | (Color.HSBtoRGB(hue - (float) Math.floor(hue), 0.62F, 1.0F) & 0xFFFFFF);
    }

    /**
     * The donor board: a rainbow border whose hues travel around the frame,
     * a drifting shimmer across the face, and a title that cycles hue per
     * letter. Still one flat billboard - all of it is quads.
     */
    private static void drawDonors(RenderLevelStageEvent event, S2CSpawnBoards state) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        Vec3 pos = new Vec3(state.x, state.y, state.z);
        double dist = cam.m_82554_(pos);
        if (dist > DRAW_REACH) return;
        // Skip boards outside the view frustum.
        if (!visible(event, pos)) return;

        Font font = mc.f_91062_;
        S2CSpawnBoards.Board b = state.boards.get(0);
        // Seconds within the current hour; drives all animation.
        float stream = (System.currentTimeMillis() % 3_600_000L) / 1000.0F;
        float reach = (float) Mth.m_14008_((DRAW_REACH - dist) / 24.0, 0.0, 1.0);

        Component title = Component.m_237115_("leaderboard.velvarix.donors");
        Component hint = Component.m_237115_("leaderboard.velvarix.donors_hint");
        Component site = Component.m_237115_("leaderboard.velvarix.donors_site");
        int rows = Math.min(10, b.rows().size());
        int rankW = font.m_92895_("10."), nameW = font.m_92895_("MMMMMMMMMMMM"),
                amountW = font.m_92895_("\uE001 000 000");
        String[] amounts = new String[rows];
        for (int i = 0; i < rows; i++) {
            S2CSpawnBoards.Row r = b.rows().get(i);
            nameW = Math.max(nameW, font.m_92895_(r.name()));
            amounts[i] = "\uE001 " + Units.grouped(r.value());
            amountW = Math.max(amountW, font.m_92895_(amounts[i]));
        }

        final int padX = 14, padY = 12, row = font.f_92710_ + 6;
        // The title is drawn at 1.5x scale in the top row.
        float titleScale = 1.5F;
        int titleW = Math.round(font.m_92852_(title) * titleScale);
        // The title row is the title's scaled line height plus 18 units for the rule and the gap
        // below it.
        int titleRow = Math.round(font.f_92710_ * titleScale) + 18;
        int width = Math.max(Math.max(titleW + 40,
                Math.max(font.m_92852_(hint), font.m_92852_(site)) + 16),
                rankW + 8 + HEAD + 4 + nameW + 22 + amountW) + padX * 2;
        int innerH = titleRow + 10 * row + 8 + font.f_92710_ * 2 + 4;
        int height = padY + innerH + padY;

        double yaw = Math.toRadians(state.yaw);
        Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));

        // Cheap "wow" without geometry: sparkle particles around the board.
        sparks(mc, pos, right, width, height, dist);

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(pos.f_82479_ - cam.f_82479_, pos.f_82480_ - cam.f_82480_, pos.f_82481_ - cam.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252961_((float) -yaw));
        pose.m_85841_(-SCALE, -SCALE, SCALE);
        pose.m_252880_(-width / 2.0F, -height / 2.0F, 0.0F);

        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer quads = buffers.m_6299_(RenderType.m_269058_());

        // Dark base.
        rect(quads, m, 0, 0, width, height, 0, Ink.alpha(DONOR_PANEL, 0.9F * reach));
        // Tinted gradient fading down from the top edge.
        for (int i = 0; i < 12; i++) {
            rect(quads, m, 0, i * 3, width, i * 3 + 3, -0.3F, Ink.alpha(FISHER, (0.1F - i * 0.008F) * reach));
        }

        // Rainbow border whose hues travel around the perimeter.
        float perimeter = 2.0F * (width + height);
        // A hue offset of 0.25 per second moves the colours one full cycle around the frame every
        // 4 seconds.
        float travel = stream * 0.25F; // one lap every 4 s
        int step = 4;
        for (int x = 0; x < width; x += step) {
            int x1 = Math.min(width, x + step);
            // Each edge picks its hue from its distance along the perimeter, clockwise from the
            // top-left corner: top x, right width+y, bottom 2*width+height-x, left
            // 2*(width+height)-y. This keeps colours continuous around the corners.
            int c0 = rainbow(x / perimeter + travel);
            int c1 = rainbow((2.0F * width + height - x) / perimeter + travel);
            frameSegment(quads, m, x, -2, x1, 0, c0, reach);
            frameSegment(quads, m, x, height, x1, height + 2, c1, reach);
            glow(quads, m, x, -5, x1, -2, c0, reach);
            glow(quads, m, x, height + 2, x1, height + 5, c1, reach);
        }
        // The side segments run from -2 to height+2 so they also fill the corner squares left by
        // the top and bottom bars.
        for (int yy = -2; yy < height + 2; yy += step) {
            int y1 = Math.min(height + 2, yy + step);
            int cR = rainbow((width + yy) / perimeter + travel);
            int cL = rainbow((2.0F * width + 2.0F * height - yy) / perimeter + travel);
            frameSegment(quads, m, width, yy, width + 2, y1, cR, reach);
            frameSegment(quads, m, -2, yy, 0, y1, cL, reach);
            glow(quads, m, width + 2, yy, width + 5, y1, cR, reach);
            glow(quads, m, -5, yy, -2, y1, cL, reach);
        }

        // Shimmer: a faint white band sweeping diagonally across the board.
        float sweep = (stream * 0.22F) % 1.6F - 0.3F;
        int sweepPx = Math.round(sweep * (width + height));
        for (int d = 0; d < height; d += 2) {
            // Each 2-unit strip is shifted left by its depth, which makes the band lean
            // diagonally; strips wholly outside the panel are skipped and the rest are clipped to
            // the edges.
            int x0 = sweepPx - d;
            if (x0 + 10 < 0 || x0 > width) continue;
            rect(quads, m, Math.max(0, x0), d, Math.min(width, x0 + 10), d + 2, -0.6F, Ink.alpha(0xFFFFFFFF, 0.05F * reach));
        }

        // Rainbow rule under the title.
        int ruleY = padY + Math.round(font.f_92710_ * titleScale) + 6;
        for (int x = padX; x < width - padX; x += 2) {
            rect(quads, m, x, ruleY, Math.min(width - padX, x + 2), ruleY + 1, -1.0F,
                    Ink.alpha(rainbow((float) x / width + travel * 2.0F), 0.8F * reach));
        }
        int y = padY + titleRow;
        for (int i = 0; i < 10; i++) {
            int top = y - 3, bottom = y + font.f_92710_ + 2;
            if (i < 3) {
                int c = i == 0 ? rainbow(travel * 1.5F) : PODIUM[i];
                rect(quads, m, padX - 6, top, width - padX + 6, bottom, -1.0F, Ink.alpha(c, (i == 0 ? 0.2F : 0.12F) * reach));
                rect(quads, m, padX - 6, top, padX - 4, bottom, -1.5F, Ink.alpha(c, reach));
            } else if (i % 2 == 1) {
                rect(quads, m, padX - 6, top, width - padX + 6, bottom, -1.0F, Ink.alpha(0xFFFFFFFF, 0.035F * reach));
            }
            y += row;
        }
        // Crown glyph for the top donor.
        if (rows > 0) {
            crown(quads, m, padX + rankW + 7, padY + titleRow - 6, rainbow(travel), reach);
        }

        pose.m_252880_(0.0F, 0.0F, -3.0F);
        Matrix4f p = pose.m_85850_().m_252922_();

        // Rainbow title: big, with a per-letter hue that slides.
        pose.m_85836_();
        pose.m_252880_((width - titleW) / 2.0F, padY, 0.0F);
        pose.m_85841_(titleScale, titleScale, 1.0F);
        Matrix4f tp = pose.m_85850_().m_252922_();
        // Drawn one character at a time so each letter can have its own hue; x advances by each
        // character's own width.
        float x = 0;
        String word = title.getString();
        for (int i = 0; i < word.length(); i++) {
            String ch = word.substring(i, i + 1);
            draw(font, Component.m_237113_(ch), x, 0, Ink.alpha(rainbow(i * 0.06F - travel), reach), tp, buffers);
            x += font.m_92895_(ch);
        }
        pose.m_85849_();

        int fy = padY + titleRow;
        for (int i = 0; i < 10; i++) {
            if (i < rows) {
                S2CSpawnBoards.Row r = b.rows().get(i);
                int c = i == 0 ? rainbow(travel * 1.5F) : i < 3 ? PODIUM[i] : -2504466;
                String rankStr = r.rank() + ".";
                draw(font, Component.m_237113_(rankStr), padX + rankW - font.m_92895_(rankStr), fy, Ink.alpha(c, reach), p, buffers);
                head(buffers, p, r.uuid(), padX + rankW + 7, fy - 1, reach);
                draw(font, Component.m_237113_(r.name()), padX + rankW + 8 + HEAD + 4, fy, Ink.alpha(i < 3 ? c : -923905, reach), p, buffers);
                draw(font, Component.m_237113_(amounts[i]), width - padX - font.m_92895_(amounts[i]), fy, Ink.alpha(i < 3 ? c : FISHER, reach), p, buffers);
            } else {
                draw(font, Component.m_237113_("-"), padX + rankW + 8 + HEAD + 4, fy, Ink.alpha(-10859918, reach), p, buffers);
            }
            fy += row;
        }
        int by = height - padY - font.f_92710_ * 2 - 2;
        draw(font, hint, (width - font.m_92852_(hint)) / 2F, by, Ink.alpha(-923905, reach), p, buffers);
        draw(font, site, (width - font.m_92852_(site)) / 2F, by + font.f_92710_ + 3,
                Ink.alpha(rainbow(travel * 0.5F + 0.5F), 0.9F * reach), p, buffers);
        buffers.m_109911_();
        pose.m_85849_();
    }

    private static void frameSegment(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1, int argb, float reach) {
        rect(c, m, x0, y0, x1, y1, -0.8F, Ink.alpha(argb, reach));
    }

    private static void glow(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1, int argb, float reach) {
        rect(c, m, x0, y0, x1, y1, -0.4F, Ink.alpha(argb, 0.28F * reach));
    }

    /** A small crown drawn from a bitmap, one quad per pixel; the bottom row is white. */
    private static void crown(VertexConsumer c, Matrix4f m, float x, float y, int argb, float reach) {
        String[] art = { "#...#...#", "##.###.##", "#########", "#########", "#.#.#.#.#" };
        for (int r = 0; r < art.length; r++) {
            for (int col = 0; col < art[r].length(); col++) {
                if (art[r].charAt(col) == '#') {
                    // The bottom row of the bitmap is white, and all other filled cells take the
                    // given colour.
                    int color = art[r].charAt(col) == '#' && r == art.length - 1 ? 0xFFFFFFFF : argb;
                    rect(c, m, x + col, y + r - 2, x + col + 1, y + r - 1, -1.8F, Ink.alpha(color, reach));
                }
            }
        }
    }

    /** Occasional sparkle particles on the edges of a nearby donor board. */
    private static void sparks(Minecraft mc, Vec3 pos, Vec3 right, int width, int height, double dist) {
        if (mc.f_91073_ == null || dist > 40 || VelvaRixConfig.lowDetail()) return;
        long now = System.currentTimeMillis();
        // Throttle: one spawn per ~120 ms keeps the panel twinkling without flooding.
        if (now - lastSpark < 120) return;
        lastSpark = now;
        // Emit from a random point on the board's top/bottom or left/right edge.
        double u = (Math.random() * 2 - 1) * (width * SCALE / 2.0);
        double v = (Math.random() < 0.5 ? 1 : -1) * (height * SCALE / 2.0);
        if (Math.random() < 0.4) { u = (Math.random() < 0.5 ? 1 : -1) * (width * SCALE / 2.0); v = (Math.random() * 2 - 1) * (height * SCALE / 2.0); }
        Vec3 at = pos.m_82549_(right.m_82490_(u)).m_82520_(0, v, 0);
        mc.f_91073_.m_7106_(Math.random() < 0.5
                        ? ParticleTypes.f_123810_
                        : ParticleTypes.f_175828_,
                at.f_82479_, at.f_82480_, at.f_82481_, 0, 0.01, 0);
    }

    private static boolean visible(RenderLevelStageEvent event, Vec3 pos) {
        return event.getFrustum() == null
                || event.getFrustum().m_113029_(new AABB(pos, pos).m_82400_(4.0D));
    }

    private static void head(MultiBufferSource buffers, Matrix4f m, String uuid, float x, float y, float reach) {
        UUID id = Heads.parse(uuid);
        if (id == null) return;
        ResourceLocation skin = ClientSkins.texture(id);
        if (skin == null) return; // no skin available

        VertexConsumer v = buffers.m_6299_(RenderType.m_110497_(skin));
        // The head fades with the panel; the reach value 0..1 becomes a vertex alpha of 0..255.
        int a = Math.round(255 * reach);
        // Face layer, then the hat layer slightly larger and in front of it.
        face(v, m, x, y, 8, 0.0F, a);
        // The hat layer sits at texel column 40, half a unit up and left and one unit larger, so
        // it covers the face evenly on every side.
        face(v, m, x - 0.5F, y - 0.5F, 40, -0.4F, a);
    }

    /** One 8x8 face region of a 64x64 skin, starting at texel column u. */
    private static void face(VertexConsumer v, Matrix4f m, float x, float y, int u, float offset, int a) {
        // Any column past 32 is treated as the hat layer.
        float size = u > 32 ? HEAD + 1 : HEAD; // the hat layer overhangs by one unit
        // Both layers take texel rows 8 to 16 of a 64x64 skin, the front face.
        float u0 = u / 64F, v0 = 8 / 64F, u1 = (u + 8) / 64F, v1 = 16 / 64F;
        v.m_252986_(m, x, y, offset).m_6122_(255, 255, 255, a).m_7421_(u0, v0).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x, y + size, offset).m_6122_(255, 255, 255, a).m_7421_(u0, v1).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x + size, y + size, offset).m_6122_(255, 255, 255, a).m_7421_(u1, v1).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x + size, y, offset).m_6122_(255, 255, 255, a).m_7421_(u1, v0).m_85969_(LIGHT).m_5752_();
    }

    private static void draw(Font font, Component text, float x, float y, int color, Matrix4f p, MultiBufferSource buffers) {
        // Polygon offset keeps the glyphs from z-fighting with the quads directly behind them.
        font.m_272077_(text, x, y, color, false, p, buffers, Font.DisplayMode.POLYGON_OFFSET, 0, LIGHT);
    }

    private static void rect(VertexConsumer v, Matrix4f m, float x0, float y0, float x1, float y1, float z, int argb) {
        // Splits the packed ARGB colour into the four 0-255 channels the vertex colour expects;
        // the alpha uses an unsigned shift so an opaque colour gives 255, not a negative value.
        int a = argb >>> 24, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        // Each quad is emitted twice, once per winding, so the panel shows from either side even
        // with back-face culling on.
        v.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x1, y0, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x1, y1, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x0, y1, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
        v.m_252986_(m, x0, y0, z).m_6122_(r, g, b, a).m_85969_(LIGHT).m_5752_();
    }

    /** Page chevron: two opposite diagonals of single-unit quads. */
    private static void chevron(VertexConsumer v, Matrix4f m, int cx, int cy, boolean right, int argb) {
        // Three single-unit steps per diagonal; the two diagonals meet at the tip, pointing right
        // or left.
        for (int i = 0; i < 3; i++) {
            int dx = right ? i : -i;
            rect(v, m, cx + dx, cy - 2 + i, cx + dx + 1, cy - 1 + i, -1.5F, argb);
            rect(v, m, cx + dx, cy + 2 - i, cx + dx + 1, cy + 3 - i, -1.5F, argb);
        }
    }
}
