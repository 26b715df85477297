package com.velvarix.client.render;

import com.velvarix.Units;
import com.velvarix.block.LeaderboardBlock;
import com.velvarix.block.entity.LeaderboardBlockEntity;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.widget.Heads;
import com.velvarix.net.c2s.C2STablet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Paints the leaderboard as a framed panel on the block, turned to face the way the block faces and
 * scaled by the block entity's {@linkplain LeaderboardBlockEntity#scale() size}.
 *
 * <p>A row of small tabs marks which board is shown; above it sits the title and the table: a rank,
 * the player's head, their name, and the score.</p>
 */
@OnlyIn(Dist.CLIENT)
public class LeaderboardRenderer implements BlockEntityRenderer<LeaderboardBlockEntity> {

    /** the furthest away a board is drawn. */
    private static final double RENDER_DISTANCE_SQ = 48.0d * 48.0d;

    /** untinted, so the vertex colour reads as the whole colour. */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    // -- the page: a dark board on a dark rim, with a blue rule under the title -----------------------
    private static final int GOLD = 0xFFF5C542;
    /**
     * The second and third places; only ranks 1 to 3 get a medal colour, any other rank falls to
     * PLAIN.
     */
    private static final int SILVER = 0xFFC9CFD6;
    private static final int BRONZE = 0xFFC97A42;
    /** the colour of every row past the three medal places. */
    private static final int PLAIN = 0xFFBFD0D8;
    /**
     * The title line, and also the lit tab marking the board being shown.
     */
    private static final int TITLE = 0xFFE9EEF1;
    private static final int PANEL = 0xFF0B1E2E;
    /** the rim: a dim slab around the panel. */
    private static final int FRAME = 0xFF15242F;
    /** the rim's top edge, a little lighter. */
    private static final int FRAME_LIT = 0xFF223543;
    /**
     * The bright rule drawn under the title.
     */
    private static final int RULE = 0xFF2790B4;
    /**
     * The unlit tabs for every board not being shown.
     */
    private static final int RULE_DIM = 0xFF1A4362;

    /** the board in block-entity units (its scale multiplies both): 3x3. */
    private static final float BOARD_W = 3.0f;
    private static final float BOARD_H = 3.0f;
    /**
     * The panel's depth runs from FACE_BACK to FACE_FRONT along z; the rim reaches a little past
     * the front so it stands proud of the face.
     */
    private static final float FACE_BACK = 0.14f;
    private static final float FACE_FRONT = 0.2f;
    /**
     * Just in front of FACE_FRONT, so the text is not drawn into the panel face and lost.
     */
    private static final float TEXT_Z = 0.212f;
    /** the glyph size for the panel's own text space. */
    private static final float TEXT_SCALE = 0.018f;

    /**
     * The height of one text line in font units; head size and the centring of shrunk lines both
     * follow from it.
     */
    private static final int LINE_H = 9;
    /**
     * At most this many entries are drawn; any further ones are left off the board.
     */
    private static final int ROWS = 10;
    private final Font font;
    /** the smallest a line that doesn't fit is shrunk to. */
    private static final float MIN_SCALE = 0.55f;

    public LeaderboardRenderer(final BlockEntityRendererProvider.Context context) {
        // The font comes from the renderer context once, and every line of text is measured and
        // drawn with it.
        this.font = context.m_173586_();
    }

    @Override
    public void m_6922_(final LeaderboardBlockEntity board, final float partialTick, final PoseStack pose,
                       final MultiBufferSource buffers, final int light, final int overlay) {
        if (board == null) {
            return;
        }

        final Minecraft mc = Minecraft.m_91087_();
        // The distance is squared both sides, so 48 blocks away compares as 2304; with no local
        // player nothing is drawn.
        if (mc.f_91074_ == null || mc.f_91074_.m_20183_().m_123331_(board.m_58899_()) > RENDER_DISTANCE_SQ) {
            return;
        }

        final Direction facing = board.m_58900_().m_61143_(LeaderboardBlock.FACING);
        // The outer push is popped at the end of the method, so the turn and scale never reach
        // other renderers.
        pose.m_85836_();
        // Moves the origin to the bottom centre of the block, so the turn and the scale both pivot
        // there.
        pose.m_85837_(0.5d, 0.0d, 0.5d);
        // turn the board to face the way the block faces
        pose.m_252781_(Axis.f_252436_.m_252977_(-facing.m_122435_()));

        // scaled about the bottom centre of the block
        final float size = board.scale();
        // The scale step is skipped at exactly 1, where it would change nothing.
        if (size != 1.0f) {
            pose.m_85841_(size, size, size);
        }

        drawPanel(board, pose, buffers, light);

        // An inner push, so the text-space flip and scale are undone before the outer pop.
        pose.m_85836_();
        // text space: origin at the centre of the board, y flipped to run downward, in font units
        pose.m_85837_(0.0d, BOARD_H / 2.0d, TEXT_Z);
        // Negative y makes text run downward; at 0.018 a board 3 units wide is about 167 font
        // units across.
        pose.m_85841_(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
        drawText(board, pose.m_85850_().m_252922_(), buffers, light);
        pose.m_85849_();

        pose.m_85849_();
    }

    private void drawPanel(final LeaderboardBlockEntity board, final PoseStack pose,
                           final MultiBufferSource buffers, final int light) {
        // Every box shares one white texture, so its colour comes from the vertex colour alone.
        final VertexConsumer consumer = buffers.m_6299_(RenderType.m_110458_(WHITE));
        final Matrix4f matrix = pose.m_85850_().m_252922_();
        final Matrix3f normals = pose.m_85850_().m_252943_();

        // the board itself
        final float half = BOARD_W / 2.0f;
        final float top = BOARD_H;
        box(consumer, matrix, normals, light, -half, 0.0f, FACE_BACK, half, top, FACE_FRONT, PANEL);

        // the rim around the board, its top edge lit
        final float frame = 0.09f;
        final float depth = FACE_BACK;
        final float rail = 0.22f;
        // The bottom, top, left and right rails, each frame wide, surround the panel from
        // FACE_BACK to rail depth.
        box(consumer, matrix, normals, light, -half - frame, -frame, depth, half + frame, 0.0f, rail, FRAME);
        box(consumer, matrix, normals, light, -half - frame, top, depth, half + frame, top + frame, rail, FRAME_LIT);
        box(consumer, matrix, normals, light, -half - frame, 0.0f, depth, -half, top, rail, FRAME);
        box(consumer, matrix, normals, light, half, 0.0f, depth, half + frame, top, rail, FRAME);

        // a rule under the title
        box(consumer, matrix, normals, light, -half * 0.92f, top - 0.44f, FACE_FRONT - 0.005f,
                half * 0.92f, top - 0.42f, FACE_FRONT + 0.005f, RULE);

        // the row of board tabs along the bottom, centred, the current one lit
        final int tabs = C2STablet.Board.values().length;
        final int current = board.board().ordinal();
        final float gap = 0.10f;
        final float tabW = 0.34f;
        // With three boards the run is 3 * 0.34 + 2 * 0.10 = 1.22 wide, centred on x = 0.
        final float runW = tabs * tabW + (tabs - 1) * gap;
        for (int i = 0; i < tabs; i++) {
            final float x0 = -runW / 2.0f + i * (tabW + gap);
            box(consumer, matrix, normals, light, x0, 0.14f, FACE_FRONT - 0.005f, x0 + tabW, 0.22f,
                    0.206f, i == current ? TITLE : RULE_DIM);
        }
    }

    /**
     * Lays out an axis-aligned box as six lit quads over a white texture, each from its own
     * four corners so the face's normal -- and so its shade -- is exactly the axis it looks along.
     */
    private static void box(final VertexConsumer consumer, final Matrix4f matrix, final Matrix3f normals,
                            final int light, final float x0, final float y0, final float z0,
                            final float x1, final float y1, final float z1, final int colour) {
        // The colour is packed as ARGB; each channel is taken as 0 to 255.
        final int red = colour >> 16 & 0xFF;
        final int green = colour >> 8 & 0xFF;
        final int blue = colour & 0xFF;
        // a colour written without alpha is taken as opaque
        final int alpha = colour >>> 24 == 0 ? 0xFF : colour >>> 24;
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0.0f, 0.0f, 1.0f);   // front
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0.0f, 0.0f, -1.0f);   // back
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0.0f, 1.0f, 0.0f);    // top
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0.0f, -1.0f, 0.0f);   // bottom
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1.0f, 0.0f, 0.0f);    // x+
        quad(consumer, matrix, normals, light, red, green, blue, alpha,
                x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1.0f, 0.0f, 0.0f);   // x-
    }

    private static void quad(final VertexConsumer consumer, final Matrix4f matrix, final Matrix3f normals,
                             final int light, final int red, final int green, final int blue, final int alpha,
                             final float ax, final float ay, final float az,
                             final float bx, final float by, final float bz,
                             final float cx, final float cy, final float cz,
                             final float dx, final float dy, final float dz,
                             final float nx, final float ny, final float nz) {
        // Corners go in the order given, with UVs following the same order; the full white texture
        // is stretched over each quad.
        vertex(consumer, matrix, normals, light, red, green, blue, alpha, ax, ay, az, 0.0f, 0.0f, nx, ny, nz);
        vertex(consumer, matrix, normals, light, red, green, blue, alpha, bx, by, bz, 1.0f, 0.0f, nx, ny, nz);
        vertex(consumer, matrix, normals, light, red, green, blue, alpha, cx, cy, cz, 1.0f, 1.0f, nx, ny, nz);
        vertex(consumer, matrix, normals, light, red, green, blue, alpha, dx, dy, dz, 0.0f, 1.0f, nx, ny, nz);
    }

    private static void vertex(final VertexConsumer consumer, final Matrix4f matrix, final Matrix3f normals,
                               final int light, final int red, final int green, final int blue, final int alpha,
                               final float x, final float y, final float z,
                               final float u, final float v,
                               final float nx, final float ny, final float nz) {
        // Normals pass through the pose's normal matrix, so the shading follows the board as it
        // turns.
        consumer.m_252986_(matrix, x, y, z).m_6122_(red, green, blue, alpha).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(normals, nx, ny, nz).m_5752_();
    }

    private void drawText(final LeaderboardBlockEntity board, final Matrix4f matrix,
                          final MultiBufferSource buffers, final int light) {
        // half the board, in text units
        final float halfW = BOARD_W / 2.0f / TEXT_SCALE;
        final float halfH = BOARD_H / 2.0f / TEXT_SCALE;
        final float left = -halfW + 5.0f;
        final float right = halfW - 5.0f;
        final float width = right - left;

        final Component title = Component.m_237115_(board.title());
        fitted(title, -width(title, width) / 2.0f, -halfH + 6.0f, width,
                TITLE, matrix, buffers, light);

        final List<LeaderboardBlockEntity.Entry> entries = board.entries();
        if (entries.isEmpty()) {
            final Component none = Component.m_237115_("leaderboard.velvarix.empty");
            fitted(none, -width(none, width) / 2.0f, -4.5f, width, PLAIN, matrix, buffers, light);
            return;
        }

        final float rowsTop = -halfH + 30.0f;
        // Leaves room at the bottom for the tab row and one more line, so the last row ends clear
        // of the tabs.
        final float rowsBottom = halfH - 22.0f - LINE_H;
        // Gaps run between rows, so ROWS - 1 of them; the max keeps this from dividing by zero if
        // ROWS were 1.
        final float rowH = (rowsBottom - rowsTop) / Math.max(1, ROWS - 1);

        final int rows = Math.min(ROWS, entries.size());

        // size every row against the widest rank and value on the board, so one figure can't reflow
        // the names beside it
        float rankW = 0.0f;
        float scoreW = 0.0f;
        for (int i = 0; i < rows; i++) {
            rankW = Math.max(rankW, font.m_92895_(rankOf(entries.get(i))));
            scoreW = Math.max(scoreW, font.m_92895_(valueOf(entries.get(i))));
        }

        final float headSize = LINE_H - 1;
        final float rankX = left;
        final float headX = left + rankW + 5.0f;
        final float nameX = left + rankW + 6.0f + headSize + 3.0f;
        // The name column is never narrower than 12 units; a long score can push it into the score
        // column.
        final float nameW = Math.max(12.0f, (right - scoreW - 6.0f) - nameX);

        for (int i = 0; i < rows; i++) {
            final LeaderboardBlockEntity.Entry entry = entries.get(i);
            final float y = rowsTop + i * rowH;
            // Colour follows the entry's rank number and not its place in the list.
            final int colour = switch (entry.rank()) {
                case 1 -> GOLD;
                case 2 -> SILVER;
                case 3 -> BRONZE;
                default -> PLAIN;
            };
            final String score = valueOf(entry);

            font.m_271703_(rankOf(entry), rankX, y, colour, false, matrix, buffers,
                    Font.DisplayMode.NORMAL, 0, light);
            // Drawn half a unit higher so the head lines up with the text.
            head(entry.uuid(), headX, y - 0.5f, headSize, matrix, buffers);
            fitted(Component.m_237113_(entry.name()), nameX, y, nameW, colour, matrix, buffers, light);

            // The score is right-aligned at the right edge of the board.
            font.m_271703_(score, right - font.m_92895_(score), y, colour, false, matrix, buffers,
                    Font.DisplayMode.NORMAL, 0, light);
        }
    }

    /**
     * Face and hat layer of the player's skin, drawn in the board's own text space so the head sits
     * with the row's text; the hat layer is drawn a little larger around the face.
     */
    private static void head(final String uuid, final float x, final float y, final float pixels,
                             final Matrix4f matrix, final MultiBufferSource buffers) {
        // An unparsable id or an unknown skin draws no head; the rest of the row is still drawn.
        final UUID id = Heads.parse(uuid);
        if (id == null) {
            return;
        }
        final ResourceLocation texture = ClientSkins.texture(id);
        if (texture == null) {
            return;
        }

        final VertexConsumer consumer = buffers.m_6299_(RenderType.m_110497_(texture));
        face(consumer, matrix, x, y, pixels, 1.0f / 8.0f, 0.0f);
        // The hat layer starts at u 5/8, is one unit larger and sits at z -0.02, toward the viewer
        // in the flipped text space, so it covers the face.
        face(consumer, matrix, x - 0.5f, y - 0.5f, pixels + 1.0f, 5.0f / 8.0f, -0.02f);
    }

    private static void face(final VertexConsumer consumer, final Matrix4f matrix, final float x, final float y,
                             final float pixels, final float u0, final float depth) {
        // Skin faces sit in the second eighth down; each layer is one eighth wide, so this assumes
        // an 8 by 8 grid of face-sized tiles.
        final float v0 = 1.0f / 8.0f;
        final float u1 = u0 + 1.0f / 8.0f;
        final float v1 = v0 + 1.0f / 8.0f;
        // full brightness
        final int light = 15728880;
        consumer.m_252986_(matrix, x, y, depth).m_6122_(255, 255, 255, 255).m_7421_(u0, v0).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x, y + pixels, depth).m_6122_(255, 255, 255, 255).m_7421_(u0, v1).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x + pixels, y + pixels, depth).m_6122_(255, 255, 255, 255).m_7421_(u1, v1).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x + pixels, y, depth).m_6122_(255, 255, 255, 255).m_7421_(u1, v0).m_85969_(light).m_5752_();
    }

    private static String rankOf(final LeaderboardBlockEntity.Entry entry) {
        return entry.rank() + ".";
    }

    private static String valueOf(final LeaderboardBlockEntity.Entry entry) {
        // The value is cast to long before grouping, so any fraction is dropped.
        return Units.grouped((long) entry.value());
    }

    /** how wide the text comes out once fitted, capped at the column it has to sit in. */
    private float width(final Component text, final float limit) {
        return Math.min(limit, font.m_92852_(text) * scaleFor(text, limit));
    }

    /** a line that fits keeps its size; one that doesn't is shrunk down to, but never below, MIN_SCALE. */
    private float scaleFor(final Component text, final float limit) {
        final float natural = font.m_92852_(text);
        // A line twice as wide as its column gets 0.5, which is raised to 0.55; the overrun is
        // what's left.
        return natural <= limit ? 1.0f : Math.max(MIN_SCALE, limit / natural);
    }

    /**
     * Draws a line no wider than {@code limit} text units where it can, shrinking it about its left
     * edge. It is never shrunk below {@link #MIN_SCALE}; past that the line runs over.
     */
    private void fitted(final Component text, final float x, final float y, final float limit,
                        final int colour, final Matrix4f matrix, final MultiBufferSource buffers, final int light) {
        final float scale = scaleFor(text, limit);
        if (scale >= 1.0f) {
            font.m_272077_(text, x, y, colour, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
            return;
        }
        // keep the shrunk line vertically centred on the row
        final float centre = LINE_H * (1.0f - scale) * 0.5f;
        // A copy, so the caller's matrix is left unscaled for the lines after it.
        final Matrix4f shrunk = new Matrix4f(matrix).translate(x, y + centre, 0.0f).scale(scale, scale, 1.0f);
        font.m_272077_(text, 0.0f, 0.0f, colour, false, shrunk, buffers, Font.DisplayMode.NORMAL, 0, light);
    }

    @Override
    public boolean m_5932_(final LeaderboardBlockEntity board) {
        // drawn even when the block itself is off screen
        return true;
    }

    @Override
    public int m_142163_() {
        // Paired with RENDER_DISTANCE_SQ, the board is cut off at 48 blocks before this limit is
        // ever reached.
        return 64;
    }
}
