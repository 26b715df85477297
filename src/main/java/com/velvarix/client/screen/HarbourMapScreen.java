package com.velvarix.client.screen;

import com.velvarix.VelvaRix;
import com.velvarix.client.ClientHolograms;
import com.velvarix.client.ClientSkins;
import com.velvarix.client.CourseTarget;
import com.velvarix.client.ScreenTrail;
import com.velvarix.client.Shaders;
import com.velvarix.client.map.MapCache;
import com.velvarix.client.map.MapModel;
import com.velvarix.client.render.MapShaders;
import com.velvarix.client.widget.CompassRose;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.MapUnroll;
import com.velvarix.client.widget.Markers;
import com.velvarix.client.widget.OceanButton;
import com.velvarix.client.widget.Surface;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.entity.SeatEntity;
import com.velvarix.entity.tide.IslanderEntity;
import com.velvarix.entity.tide.TideWardenEntity;
import com.velvarix.location.Hologram;
import com.velvarix.location.LocationManager;
import com.velvarix.location.SpawnZone;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * The harbour map: the terrain around the player rendered with the world's own render types from a
 * movable camera, with people, wardens, places and signs marked over it.
 *
 * <p>The view is top down by default, and orthographic once it is fully overhead. It can be tilted into a
 * 3D view and rotated. With a shader pack or the map shading enabled, the terrain and water are drawn into
 * off-screen targets and composited by the map's grade shader.</p>
 */
@OnlyIn(Dist.CLIENT)
public class HarbourMapScreen extends Screen implements ScreenTrail.OwnBack {

    /** How long the build may hold the render thread in one frame. The rest waits a frame. */
    private static final long BUILD_BUDGET_NS = 6_000_000L;

    /** Bar heights. Kept here so the background can be filled to match them. */
    private static final int TOP_BAR = 22;
    private static final int BOTTOM_BAR = 30;

    private static final float FOV = 50.0F;
    private static final float TAN_HALF_FOV = (float) Math.tan(Math.toRadians(FOV / 2.0));
    private static final float MIN_DISTANCE = 6.0F;
    private static final float MAX_DISTANCE = 520.0F;

    /** The pitch of the tilted 3D view. */
    private static final float TILT_3D = 55.0F;

    // ---------------------------------------------------------------- camera and model

    /** The player is in the spawn dimension, which uses the fixed spawn model. */
    private boolean spawn;

    /** Whether the map was last left top down, so reopening it keeps that view. */
    private static boolean savedTopDown = true;

    private MapModel model;

    /** One thing drawn over the map: a person, a warden, a place or a sign. */
    private record Mark(Vec3 at, Component name, int colour, Kind kind, ResourceLocation face, ItemStack icon) {
        Mark(Vec3 at, Component name, int colour, Kind kind, ResourceLocation face) {
            this(at, name, colour, kind, face, ItemStack.f_41583_);
        }
    }
    private final List<Mark> marks = new ArrayList<>();
    private int marksAge = 1_000_000;

    private boolean placesAdded;

    // ---------------------------------------------------------------- view interpolation

    private boolean topDown = savedTopDown;
    /**
     * Flips on the first view change that is the player's own. Until then the map fits itself to the
     * model's bounds, following them as the model builds.
     */
    private boolean userMoved;
    /** Placed once, on the first frame with a model in it, so the view never glides in from the origin. */
    private boolean placed;
    private float yaw;
    private float pitch = 90.0F;
    private float distance = 160.0F;
    private double focusX;
    private double focusY;
    private double focusZ;

    private float wantYaw;
    private float wantPitch = 90.0F;
    private float wantDistance = 160.0F;
    private double wantX;
    private double wantY;
    private double wantZ;

    private long lastFrame;

    // ---------------------------------------------------------------- map geometry, last frame

    private int mapX;
    private int mapY;
    private int mapW;
    private int mapH;

    private final Matrix4f lastView = new Matrix4f();
    private final Matrix4f lastProjection = new Matrix4f();

    private OceanButton topButton;
    private OceanButton tiltButton;
    /** The unrolling animation played over the map when the screen opens. */
    private final MapUnroll unroll = new MapUnroll();
    private static boolean shadingLogged;
    /** The partial tick of the frame being drawn, for interpolating entities. */
    private float frameTick;
    private static final int ZOOM_SIZE = 22;
    private static final int ZOOM_GAP = 4;

    public HarbourMapScreen() {
        super(Component.m_237115_("map.velvarix.title"));
    }

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void m_7856_() {
        unroll.start();
        mapX = 0;
        mapY = TOP_BAR;
        mapW = f_96543_;
        mapH = f_96544_ - TOP_BAR - BOTTOM_BAR;

        // Four action buttons share what is left after the margins, the two 64-wide view buttons
        // and the gaps, clamped to 58..104. At a width of 480 that is (480 - 12 - 128 - 40) / 4 =
        // 75.
        int buttonW = Math.max(58, Math.min(104, (f_96543_ - 12 - 64 * 2 - 8 * 5) / 4));
        int viewButtonW = 64;
        int gap = 8;

        // The row is the two view buttons with their 4-pixel gap, then four action buttons each
        // preceded by a gap, so x below centres the whole row.
        int total = viewButtonW * 2 + 4 + buttonW * 4 + gap * 4;
        int x = (f_96543_ - total) / 2;
        int y = f_96544_ - BOTTOM_BAR + 5;

        topButton = m_142416_(new OceanButton(x, y, viewButtonW, 20, Component.m_237115_("map.velvarix.view_top"), b -> setTopDown(true)).noIcon());
        tiltButton = m_142416_(new OceanButton(x + viewButtonW + 4, y, viewButtonW, 20, Component.m_237115_("map.velvarix.view_3d"), b -> setTopDown(false)).noIcon());

        int groupX = x + viewButtonW * 2 + 4 + gap;
        m_142416_(new OceanButton(groupX, y, buttonW, 20, Component.m_237115_("map.velvarix.to_me"), b -> toPlayer()).noIcon());
        m_142416_(new OceanButton(groupX + (buttonW + gap), y, buttonW, 20, Component.m_237115_("map.velvarix.sea_chart"),
                b -> f_96541_.m_91152_(new SeaMapScreen())).noIcon());
        m_142416_(new OceanButton(groupX + (buttonW + gap) * 2, y, buttonW, 20, Component.m_237115_("map.velvarix.unpin"), b -> CourseTarget.unpin()).noIcon());
        m_142416_(new OceanButton(groupX + (buttonW + gap) * 3, y, buttonW, 20, Component.m_237115_("gui.done"), b -> m_7379_()).noIcon());

        refreshViewButtons();
        // Pitch is snapped rather than eased on open, so a saved top-down view does not swing in
        // from the tilted angle.
        pitch = wantPitch = topDown ? 90.0F : TILT_3D;
    }

    private void refreshViewButtons() {
        if (topButton != null) {
            // Each view button is active only when it would change the view, so the current view's
            // button is greyed out.
            topButton.f_93623_ = !topDown;
        }
        if (tiltButton != null) {
            tiltButton.f_93623_ = topDown;
        }
    }

    private void setTopDown(boolean value) {
        topDown = value;
        wantPitch = value ? 90.0F : TILT_3D;
        if (value) {
            // Turn back to the nearest full turn so north is up again.
            wantYaw = Math.round(wantYaw / 360.0F) * 360.0F;
        }
        refreshViewButtons();
    }

    private void toPlayer() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return;
        }
        userMoved = true;
        wantX = mc.f_91074_.m_20185_();
        wantY = mc.f_91074_.m_20186_();
        wantZ = mc.f_91074_.m_20189_();
        // Only zooms in. A view already closer than 70 keeps its distance.
        wantDistance = Math.min(wantDistance, 70.0F);
    }

    // ---------------------------------------------------------------- model

    /**
     * Picks the model to draw: the fixed spawn model in the spawn dimension, otherwise a live model around
     * the player.
     */
    private void chooseModel() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        spawn = mc.f_91073_.m_46472_().equals(SpawnZone.SPAWN);

        MapModel chosen;
        if (spawn) {
            chosen = MapCache.spawnModel();
        } else {
            // The islands get a smaller radius; everywhere the radius is also capped by the render
            // distance.
            boolean islands = mc.f_91073_.m_46472_().equals(LocationManager.ISLANDS);
            int want = islands ? 96 : 128;
            // The render distance in chunks, times 16 blocks, less half a chunk, and never under
            // 48. A render distance of 8 gives 120, so the live radius is min(128, 120) = 120.
            int seen = Math.max(48, mc.f_91066_.m_193772_() * 16 - 8);
            chosen = MapCache.liveModel(mc.f_91073_, mc.f_91074_.m_20183_(), Math.min(want, seen), 32, 72);
        }

        if (chosen != model) {
            model = chosen;
            // Places and marks belong to one model, so a new model forces both to be gathered
            // again on the next frame.
            placesAdded = false;
            // Puts the age past the 20-frame threshold so marks are collected on the very next
            // frame.
            marksAge = 1_000_000;
            // The first model starts the camera on the player instead of gliding in from the origin.
            if (model != null && !placed) {
                placed = true;
                wantX = mc.f_91074_.m_20185_();
                wantY = mc.f_91074_.m_20186_();
                wantZ = mc.f_91074_.m_20189_();
                focusX = wantX;
                focusY = wantY;
                focusZ = wantZ;
            }
        }
    }

    /**
     * The texture drawn as a mark's face: a player's skin, otherwise the entity renderer's texture, or
     * null if that cannot be had.
     */
    private static ResourceLocation faceOf(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            // Players get their skin by UUID rather than the renderer's texture.
            return ClientSkins.texture(player.m_20148_());
        }
        // Some renderers throw for an entity they cannot texture. The mark then falls back to a
        // plain square.
        try {
            EntityRenderer<Entity> renderer =
                    Minecraft.m_91087_().m_91290_().m_114382_(entity);
            return renderer.m_5478_(entity);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * What is marked on the map besides the terrain: islanders, wardens, other players, the model's places
     * and the hologram boards within the model's bounds.
     */
    private void collectMarks(ClientLevel level, Player self) {
        marks.clear();

        // Only entities whose horizontal position lies inside the model are marked. Height is not
        // checked.
        for (Entity entity : level.m_104735_()) {
            if (!model.contains(entity.m_20185_(), entity.m_20189_())) {
                continue;
            }
            // Penned islanders stay off the map; the rest are labelled with their name and role.
            if (entity instanceof IslanderEntity islander) {
                if (islander.penned()) {
                    continue;
                }
                // A scripted islander's own title wins over its role's translation, but only when
                // that title is not blank.
                Component role = islander.scripted() && !islander.title().isBlank()
                        ? Component.m_237113_(islander.title().trim())
                        : Component.m_237115_(islander.role().translationKey());
                // A custom name is shown only when it is visible and not blank, and then as "name
                // · role".
                Component label = islander.m_8077_() && islander.m_7770_() != null
                        && !islander.m_7770_().getString().isBlank()
                        ? islander.m_7770_().m_6881_().m_130946_(" \u00b7 ").m_7220_(role)
                        : role;
                marks.add(new Mark(entity.m_20182_(), label, -866468, Kind.PERSON, faceOf(entity)));
                continue;
            }
            if (entity instanceof TideWardenEntity warden) {
                marks.add(new Mark(entity.m_20182_(), warden.m_5446_(), -1936772, Kind.WARDEN, null));
                continue;
            }
            // The local player is left out here and drawn separately, with a heading, by self().
            if (entity instanceof Player other && other != self) {
                marks.add(new Mark(entity.m_20182_(), other.m_5446_(), -9449251, Kind.PERSON, faceOf(entity)));
            }
        }

        // Places, each with its icon.
        for (MapModel.Place place : model.places()) {
            // Place names are translation keys built from the place key, so each key needs a
            // matching translation entry.
            marks.add(new Mark(place.at(), Component.m_237115_("map.velvarix.place." + place.key()),
                    place.colour(), Kind.PLACE, null, place.icon()));
        }

        // Hologram boards in this dimension, labelled by their first non-blank line. Wordmarks and the
        // spawn hunt board are left out.
        ResourceLocation here = level.m_46472_().m_135782_();
        for (Hologram board : ClientHolograms.all()) {
            if (board.style() == Hologram.Style.WORDMARK) {
                continue;
            }
            if (!here.equals(board.dimension())) {
                continue;
            }
            if (board.lines().contains("#hologram.velvarix.spawn.hunt.title")) {
                continue;
            }
            if (!model.contains(board.x(), board.z())) {
                continue;
            }
            String first = null;
            // Boards whose lines are all blank get no mark at all.
            for (String line : board.lines()) {
                if (!line.isBlank()) {
                    first = line;
                    break;
                }
            }
            if (first == null) {
                continue;
            }
            marks.add(new Mark(new Vec3(board.x(), board.y(), board.z()),
                    Hologram.render(first),
                    -6299393, Kind.SIGN, null, new ItemStack(Items.f_42438_)));
        }
    }

    // ---------------------------------------------------------------- view

    /** The camera distance at which the model's bounds fit the map area. */
    private float fitDistance() {
        // Clamped so a zero map height cannot divide by zero.
        float aspect = (float) mapW / Math.max(1, mapH);
        float halfX = (model.boundMaxX() - model.boundMinX()) / 2.0F;
        float halfZ = (model.boundMaxZ() - model.boundMinZ()) / 2.0F;
        // The half-extent that fits is the largest seen from this aspect, and it leaves a margin so
        // nothing touches the edge.
        float half = Math.max(halfZ, halfX / Math.max(0.1F, aspect)) * 1.03F;
        // Distance is half-extent / tan(25°). The same relation sets the orthographic half-height
        // in projection(), so the fit holds in both modes.
        return Mth.m_14036_(half / TAN_HALF_FOV, MIN_DISTANCE, MAX_DISTANCE);
    }

    private void glide() {
        long now = Util.m_137550_();
        // The first frame assumes about 60 fps. Long gaps are capped at 0.1 s so a stall does not
        // jump the view.
        float dt = lastFrame == 0L ? 0.016F : Math.min(0.1F, (now - lastFrame) / 1000.0F);
        lastFrame = now;

        // Until the player moves the camera themselves, the view is centred on the model's bounds and
        // fitted to them, recomputed as the model grows.
        if (model != null && model.hasBounds()) {
            // Once the player has moved the view, the fit stops, but the clamp below still
            // applies.
            if (!userMoved) {
                wantX = (model.boundMinX() + model.boundMaxX()) / 2.0;
                wantZ = (model.boundMinZ() + model.boundMaxZ()) / 2.0;
                wantDistance = fitDistance();
            }
            // The focus always stays within the model's bounds.
            wantX = Mth.m_14008_(wantX, model.boundMinX(), model.boundMaxX());
            wantZ = Mth.m_14008_(wantZ, model.boundMinZ(), model.boundMaxZ());
        }

        // Exponential easing toward the targets, independent of the frame rate.
        float k = 1.0F - (float) Math.exp(-dt * 9.0F);
        focusX += (wantX - focusX) * k;
        focusY += (wantY - focusY) * k;
        focusZ += (wantZ - focusZ) * k;
        distance += (wantDistance - distance) * k;
        // Yaw eases linearly, not around the shorter arc, so a wanted yaw several turns away
        // unwinds all the way.
        yaw += (wantYaw - yaw) * k;
        pitch += (wantPitch - pitch) * k;
    }

    // ---------------------------------------------------------------- rendering

    /** The top-down view is orthographic so buildings do not lean over. */
    private boolean flat() {
        // The ortho switch waits until the pitch has nearly arrived, so the tilt animation stays
        // in perspective.
        return topDown && pitch > 89.0F;
    }

    private Matrix4f view() {
        int ax = model == null ? 0 : model.anchorX;
        int ay = model == null ? 0 : model.anchorY;
        int az = model == null ? 0 : model.anchorZ;
        // View coordinates are measured from the anchor, and the focus is subtracted in double precision,
        // so a far-away harbour still lands inside the float range the shader works in.
        return new Matrix4f()
                .translate(0.0F, 0.0F, -distance)
                .rotateX((float) Math.toRadians(flat() ? 90.0 : pitch))
                .rotateY((float) Math.toRadians(yaw))
                .translate((float) -(focusX - ax), (float) -(focusY - ay), (float) -(focusZ - az));
    }

    private Matrix4f projection(float aspect) {
        if (flat()) {
            // The same extent a perspective camera at this distance would see, so switching modes
            // keeps the zoom level.
            float halfH = distance * TAN_HALF_FOV;
            float halfW = halfH * aspect;
            // The large near and far planes keep tall terrain from being clipped in the overhead
            // view.
            return new Matrix4f().ortho(-halfW, halfW, -halfH, halfH, -4000.0F, 4000.0F);
        }
        return new Matrix4f().perspective((float) Math.toRadians(FOV), aspect, 0.3F, 2400.0F);
    }

    /**
     * Whether this frame's model is drawn into the off-screen targets and shaded by the map's grade
     * shader, which happens when a shader pack or the map shading is on and that shader is loaded.
     */
    private boolean graded;

    /**
     * Draws the model: terrain, then entities and block entities. When graded it goes into the off-screen
     * targets; otherwise straight to the screen in a viewport scissored to the map's rectangle. Fog is
     * pushed out of reach while it draws.
     */
    private void drawModel() {
        Minecraft mc = Minecraft.m_91087_();
        Window window = mc.m_91268_();
        double scale = window.m_85449_();

        // In window pixels, rounding so no row of the map area is lost.
        int vx = (int) Math.floor(mapX * scale);
        int vw = window.m_85441_() - vx;
        int vh = (int) Math.ceil(mapH * scale);
        int vy = window.m_85442_() - (int) Math.floor(mapY * scale) - vh;
        if (vw <= 0 || vh <= 0) {
            return;
        }

        Matrix4f projection = projection((float) vw / vh);
        Matrix4f view = view();
        // Saved before the empty-model return, so project() and pick() still have matrices for
        // this frame.
        lastView.set(view);
        lastProjection.set(projection);

        if (model == null || model.pieces().isEmpty()) {
            return;
        }

        graded = (Shaders.packInUse() || Shaders.enabled())
                && MapShaders.grade() != null;
        // Logged once per game session, since the flag is static.
        if (!shadingLogged)
        {
            shadingLogged = true;
            VelvaRix.LOGGER.info("[VelvaRix] map shading: shader pack on = {}, map shader loaded = {}",
                    Shaders.enabled(), MapShaders.grade() != null);
        }
        if (graded) {
            RenderTarget target = gradeTarget(vw, vh);
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
            target.m_83954_(Minecraft.f_91002_);
            // From here until the finally block rebinds the main target, every draw goes
            // off-screen.
            target.m_83947_(true);
        }

        RenderSystem.backupProjectionMatrix();
        // Orthographic views sort translucent geometry along the view axis, and perspective views
        // by distance.
        RenderSystem.setProjectionMatrix(projection, flat() ? VertexSorting.f_276633_ : VertexSorting.f_276450_);

        // Drawing straight to the screen clears only the depth, never the colour behind the map.
        if (!graded) {
            RenderSystem.viewport(vx, vy, vw, vh);
            RenderSystem.enableScissor(vx, vy, vw, vh);
            // Only the scissored depth is cleared, so the GUI drawn behind the map stays visible.
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
        }

        // The block shader fogs towards its fog colour, which would wash the model out at any real
        // distance.
        float fogStart = RenderSystem.getShaderFogStart();
        RenderSystem.setShaderFogStart(Float.MAX_VALUE);

        try {
            // The block render types are drawn in the game's own order, so solid goes before
            // translucent.
            for (RenderType layer : RenderType.m_110506_()) {
                // When graded the water is drawn into its own target below.
                if (graded && layer == RenderType.m_110466_()) {
                    continue;
                }
                drawLayer(layer, view, projection);
            }
            // Entities and block entities go into the same target as the terrain and share its
            // depth.
            drawObjects(view);

            if (graded) {
                // The water alone, in its own target, starting from the terrain's depth so land hides it.
                RenderTarget water = waterTarget(vw, vh);
                water.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);
                water.m_83954_(Minecraft.f_91002_);
                // Copies the terrain depth into the water target. Water behind land then fails the
                // depth test.
                water.m_83945_(gradeBuffer);
                water.m_83947_(true);
                drawLayer(RenderType.m_110466_(), view, projection);
            }
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            // The main target must be bound again or the rest of the screen draws into ours.
            if (graded) {
                mc.m_91385_().m_83947_(true);
            } else {
                // The depth is cleared again so the GUI drawn after it is not hidden by leftover
                // model depth.
                RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);
                RenderSystem.disableScissor();
                RenderSystem.viewport(0, 0, window.m_85441_(), window.m_85442_());
            }
            // Paired with the backup above, inside finally, so a throw while drawing cannot leave
            // the game's projection replaced.
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /** Off-screen target for the terrain and objects when graded. */
    private static TextureTarget gradeBuffer;

    private static RenderTarget gradeTarget(int w, int h) {
        // Shared across screen instances, and resized only when the map viewport's pixel size
        // changes.
        if (gradeBuffer == null) {
            gradeBuffer = new TextureTarget(w, h, true, Minecraft.f_91002_);
        } else if (gradeBuffer.f_83915_ != w || gradeBuffer.f_83916_ != h) {
            gradeBuffer.m_83941_(w, h, Minecraft.f_91002_);
        }
        return gradeBuffer;
    }

    /** Draws one render type for every piece of the model that has it. */
    private void drawLayer(RenderType layer, Matrix4f view, Matrix4f projection) {
        boolean any = false;
        // Checked first so a layer no piece uses costs no shader setup.
        for (MapModel.Piece piece : model.pieces()) {
            if (piece.layers().containsKey(layer)) {
                any = true;
                break;
            }
        }
        if (!any) {
            return;
        }

        layer.m_110185_();
        ShaderInstance shader = RenderSystem.getShader();
        if (shader != null) {
            for (MapModel.Piece piece : model.pieces()) {
                VertexBuffer buffer = piece.layers().get(layer);
                if (buffer == null) {
                    continue;
                }
                // A piece lives where it lives. Without this every piece is drawn at the anchor.
                if (shader.f_173320_ != null) {
                    shader.f_173320_.m_5889_(piece.x() - model.anchorX,
                            piece.y() - model.anchorY,
                            piece.z() - model.anchorZ);
                }
                buffer.m_85921_();
                buffer.m_253207_(view, projection, shader);
            }
            if (shader.f_173320_ != null) {
                // The chunk offset is reset so later draws with this shader are not shifted by the
                // last piece.
                shader.f_173320_.m_5889_(0.0F, 0.0F, 0.0F);
            }
            VertexBuffer.m_85931_();
        }
        layer.m_110188_();
    }

    /** The entities and block entities within the model's bounds, drawn at full brightness. */
    private void drawObjects(Matrix4f view) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || model == null) {
            return;
        }

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = new PoseStack();
        pose.m_252931_(view);

        // The renderers light and billboard through the modelview, so it is reset to identity here.
        PoseStack stack = RenderSystem.getModelViewStack();
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        // Entity lighting directions are set from the map's view instead of the game camera.
        Lighting.m_252756_(new Matrix4f(view));

        EntityRenderDispatcher entities = mc.m_91290_();
        // Hitboxes are turned off while drawing. They are restored from the game option
        // afterwards.
        entities.m_114468_(false);
        // Full brightness.
        int light = 15728880;

        float tick = frameTick;
        try {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!onMap(entity) || !model.contains(entity.m_20185_(), entity.m_20189_())) {
                    continue;
                }
                // Positions are interpolated between ticks with the frame's partial tick and made
                // relative to the anchor, like the terrain.
                double x = Mth.m_14139_(tick, entity.f_19790_, entity.m_20185_()) - model.anchorX;
                double y = Mth.m_14139_(tick, entity.f_19791_, entity.m_20186_()) - model.anchorY;
                double z = Mth.m_14139_(tick, entity.f_19792_, entity.m_20189_()) - model.anchorZ;
                try {
                    entities.m_114384_(entity, x, y, z,
                            Mth.m_14179_(tick, entity.f_19859_, entity.m_146908_()),
                            tick, pose, buffers, light);
                } catch (RuntimeException moving) {
                    // A renderer that fails must not lose the rest of the map.
                }
            }

            // Block entities in the chunks under the model. Caught one by one because they may be other
            // mods' code and one throwing must not lose the rest.
            BlockEntityRenderDispatcher blocks = mc.m_167982_();
            // >> 4 turns block coordinates into chunk coordinates and floors negatives correctly.
            // Blocks -1..17 span chunks -1..1.
            for (int cx = model.boundMinX() >> 4; cx <= model.boundMaxX() >> 4; cx++) {
                for (int cz = model.boundMinZ() >> 4; cz <= model.boundMaxZ() >> 4; cz++) {
                    // Only chunks already loaded are used. Passing false never asks for a chunk to
                    // be loaded.
                    LevelChunk chunk = mc.f_91073_.m_7726_().m_62227_(cx, cz, false);
                    if (chunk == null) {
                        continue;
                    }
                    for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                        BlockEntityRenderer<BlockEntity> renderer = blocks.m_112265_(blockEntity);
                        if (renderer == null) {
                            continue;
                        }
                        BlockPos at = blockEntity.m_58899_();
                        if (!model.contains(at.m_123341_(), at.m_123343_())) {
                            continue;
                        }
                        // Pushed and popped per block entity so each offset starts from the view.
                        pose.m_85836_();
                        pose.m_252880_(at.m_123341_() - model.anchorX,
                                at.m_123342_() - model.anchorY,
                                at.m_123343_() - model.anchorZ);
                        try {
                            renderer.m_6922_(blockEntity, tick, pose, buffers, light, OverlayTexture.f_118083_);
                        } catch (RuntimeException broken) {
                            // One renderer that throws must not lose the rest.
                        }
                        pose.m_85849_();
                    }
                }
            }
            // The batched buffers are flushed here while the modelview is still identity.
            buffers.m_109911_();
        } finally {
            entities.m_114468_(mc.f_91066_.m_231818_().m_231551_());
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /**
     * Which entities are drawn into the map: non-living entities and armour stands, except invisible ones,
     * dropped items, experience orbs, projectiles, bobbers and seats.
     */
    private static boolean onMap(Entity entity) {
        boolean stand = entity instanceof ArmorStand;
        // Living entities are drawn as marks instead, except armour stands, which are scenery.
        if (entity instanceof LivingEntity && !stand) {
            return false;
        }
        // Invisible entities are skipped unless they are armour stands.
        if (entity.m_20145_() && !stand) {
            return false;
        }
        return !(entity instanceof ItemEntity)
                && !(entity instanceof ExperienceOrb)
                && !(entity instanceof Projectile)
                && !(entity instanceof FishingBobberEntity)
                && !(entity instanceof SeatEntity);
    }

    /** Off-screen target for the water layer when graded. */
    private static TextureTarget waterBuffer;

    private static RenderTarget waterTarget(int w, int h) {
        if (waterBuffer == null) {
            waterBuffer = new TextureTarget(w, h, true, Minecraft.f_91002_);
        } else if (waterBuffer.f_83915_ != w || waterBuffer.f_83916_ != h) {
            waterBuffer.m_83941_(w, h, Minecraft.f_91002_);
        }
        return waterBuffer;
    }

    /**
     * Draws the graded terrain and water onto the map area with the map's grade shader.
     *
     * <p>Drawn before the marks, so the screen-space marks land on top of it.</p>
     */
    private void composite(GuiGraphics g) {
        ShaderInstance shader = MapShaders.grade();
        if (!graded || shader == null || gradeBuffer == null || waterBuffer == null
                || model == null || model.pieces().isEmpty()) {
            return;
        }

        // The scene colour and depth come from the terrain target. The shader works in its pixel
        // space.
        shader.m_173350_("DiffuseSampler", gradeBuffer.m_83975_());
        shader.m_173350_("DepthSampler", gradeBuffer.m_83980_());
        // Clamped so a zero-sized target cannot divide by zero.
        shader.m_173356_("TexelSize").m_7971_(1.0F / Math.max(1, gradeBuffer.f_83915_),
                1.0F / Math.max(1, gradeBuffer.f_83916_));

        // The camera the scene was drawn with, so the shader can reconstruct positions from depth.
        shader.m_173356_("Flat").m_5985_(flat() ? 1.0F : 0.0F);
        shader.m_173356_("SceneProj").m_5679_(new Matrix4f(lastProjection));
        // Inverted from copies so the saved matrices are not changed.
        shader.m_173356_("InvSceneProj").m_5679_(new Matrix4f(lastProjection).invert());
        // The direction toward the sun, once in view space and once in world space.
        Vector3f sun = new Vector3f(-0.45F, 0.80F, -0.40F).normalize();
        // The same sun turned into view space, to match the depth-reconstructed positions.
        lastView.transformDirection(sun);
        sun.normalize();
        shader.m_173356_("SunDir").m_5889_(sun.x(), sun.y(), sun.z());
        Vector3f sunWorld = new Vector3f(-0.45F, 0.80F, -0.40F).normalize();
        shader.m_173356_("SunWorld").m_5889_(sunWorld.x(), sunWorld.y(), sunWorld.z());
        shader.m_173356_("InvView").m_5679_(new Matrix4f(lastView).invert());

        shader.m_173350_("WaterSampler", waterBuffer.m_83975_());
        shader.m_173350_("WaterDepthSampler", waterBuffer.m_83980_());
        // Seconds, wrapped every hour so the float keeps its precision.
        shader.m_173356_("Time").m_5985_((Util.m_137550_() % 3_600_000L) / 1000.0F);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        int seaLevel = level != null ? level.m_5736_() : 63;
        // The sea surface sits slightly below the block top and relative to the anchor, to match
        // the scene coordinates.
        shader.m_173356_("SeaY").m_5985_(seaLevel - 0.11F - model.anchorY);
        // The anchor within a 256-block tile, so patterns in the shader stay fixed to the world.
        shader.m_173356_("Origin").m_7971_(Math.floorMod(model.anchorX, 256),
                Math.floorMod(model.anchorZ, 256));

        RenderSystem.setShader(() -> shader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The quad covers the map area and must not be hidden by any depth left over.
        RenderSystem.disableDepthTest();

        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        // V runs from 0 at the bottom to 1 at the top, because render targets are stored
        // bottom-up.
        buffer.m_252986_(pose, mapX, mapY + mapH, 0.0F).m_7421_(0.0F, 0.0F).m_5752_();
        buffer.m_252986_(pose, mapX + mapW, mapY + mapH, 0.0F).m_7421_(1.0F, 0.0F).m_5752_();
        buffer.m_252986_(pose, mapX + mapW, mapY, 0.0F).m_7421_(1.0F, 1.0F).m_5752_();
        buffer.m_252986_(pose, mapX, mapY, 0.0F).m_7421_(0.0F, 1.0F).m_5752_();
        BufferUploader.m_231202_(buffer.m_231175_());

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Where a world point lands on the screen right now, or null if it is behind the camera.
     *
     * <p>Points relative to the anchor before the matrix sees them, for the same reason the model is.</p>
     */
    private float[] project(double x, double y, double z) {
        int ax = model == null ? 0 : model.anchorX;
        int ay = model == null ? 0 : model.anchorY;
        int az = model == null ? 0 : model.anchorZ;

        Vector4f point = new Vector4f((float) (x - ax), (float) (y - ay), (float) (z - az), 1.0F);
        lastView.transform(point);
        lastProjection.transform(point);
        // A small or negative w means the point is at or behind the camera plane, so it has no
        // screen position.
        if (point.w() <= 0.01F) {
            return null;
        }
        float nx = point.x() / point.w();
        float ny = point.y() / point.w();
        return new float[]{
                mapX + (nx * 0.5F + 0.5F) * mapW,
                mapY + (1.0F - (ny * 0.5F + 0.5F)) * mapH
        };
    }

    /** The ground under a screen position, or {@code null} if the pick ray meets nothing. */
    private Vec3 pick(double mouseX, double mouseY) {
        if (model == null || !insideMap(mouseX, mouseY)) {
            return null;
        }
        float nx = (float) ((mouseX - mapX) / mapW * 2.0 - 1.0);
        float ny = (float) (1.0 - (mouseY - mapY) / mapH * 2.0);

        // Inverting projection times view takes NDC back to anchor-relative space. The anchor is
        // added back below.
        Matrix4f inverse = new Matrix4f(lastProjection).mul(lastView).invert();
        Vector4f near = new Vector4f(nx, ny, -1.0F, 1.0F);
        inverse.transform(near);
        Vector4f far = new Vector4f(nx, ny, 1.0F, 1.0F);
        inverse.transform(far);
        // A near-zero w has no finite point, which would give infinities in the divide.
        if (Math.abs(near.w()) < 1.0e-6F || Math.abs(far.w()) < 1.0e-6F) {
            return null;
        }
        Vec3 from = new Vec3(near.x() / near.w() + model.anchorX, near.y() / near.w() + model.anchorY,
                near.z() / near.w() + model.anchorZ);
        Vec3 to = new Vec3(far.x() / far.w() + model.anchorX, far.y() / far.w() + model.anchorY,
                far.z() / far.w() + model.anchorZ);
        Vec3 dir = to.m_82546_(from);
        double length = dir.m_82553_();
        if (length < 1.0e-3) {
            return null;
        }
        dir = dir.m_82490_(1.0 / length);

        // Walk the ray in small steps, starting where it drops below the model's top, until it meets the
        // top surface or falls below the model.
        double start = 0.0;
        double ceiling = model.maxY() + 2.0;
        // Starting where the ray crosses the model's ceiling skips empty sky. A ray from y 300,
        // falling at 0.5 per block, toward a ceiling of 100 starts at t = 400.
        if (from.f_82480_ > ceiling && dir.f_82480_ < 0.0) {
            start = (from.f_82480_ - ceiling) / -dir.f_82480_;
        }
        // Steps of 0.4 blocks are shorter than a block, so a one-block-wide column is not stepped
        // over.
        for (double t = start; t < length; t += 0.4) {
            Vec3 p = from.m_82549_(dir.m_82490_(t));
            if (p.f_82480_ < model.minY() - 2) {
                break;
            }
            int bx = Mth.m_14107_(p.f_82479_);
            int bz = Mth.m_14107_(p.f_82481_);
            if (!model.contains(bx, bz)) {
                continue;
            }
            int top = model.topAt(bx, bz);
            // Below minY means the column has no surface. Above top + 1 means the ray is still in
            // the air.
            if (top < model.minY() || p.f_82480_ > top + 1.0) {
                continue;
            }
            // Returns the centre of the top face of the column hit.
            return new Vec3(bx + 0.5, top + 1.0, bz + 0.5);
        }
        return null;
    }

    private int roseX() {
        return f_96543_ - 16 - 17;
    }

    private int roseY() {
        return mapY + CompassRose.footprint(17) + 4;
    }

    private int zoomX() {
        return roseX() - ZOOM_SIZE / 2;
    }

    private int zoomY() {
        // Stays below the compass rose, and otherwise centres the pair of zoom buttons on the
        // map's vertical middle.
        return Math.max(roseY() + CompassRose.footprint(17) + 6,
                mapY + mapH / 2 - ZOOM_SIZE - 2);
    }

    private int zoomHit(double mouseX, double mouseY) {
        int x = zoomX();
        int y = zoomY();
        // 1 means the upper, plus button, -1 means the lower, minus button, and 0 means neither.
        // The gap between them counts as neither.
        if (mouseX < x || mouseX >= x + ZOOM_SIZE) {
            return 0;
        }
        if (mouseY >= y && mouseY < y + ZOOM_SIZE) {
            return 1;
        }
        int lower = y + ZOOM_SIZE + ZOOM_GAP;
        if (mouseY >= lower && mouseY < lower + ZOOM_SIZE) {
            return -1;
        }
        return 0;
    }

    private void zoomControl(GuiGraphics g, int mouseX, int mouseY) {
        int hover = zoomHit(mouseX, mouseY);
        zoomButton(g, zoomX(), zoomY(), true, hover == 1);
        zoomButton(g, zoomX(), zoomY() + ZOOM_SIZE + ZOOM_GAP, false, hover == -1);
    }

    /** One zoom button: a minus, or a plus when {@code plus} is set. */
    private static void zoomButton(GuiGraphics g, int x, int y, boolean plus, boolean hover) {
        int fill = hover ? -15064015 : -15854563;
        g.m_280509_(x, y, x + ZOOM_SIZE, y + ZOOM_SIZE, Ink.alpha(fill, 0.94F));
        Surface.keyline(g, x, y, ZOOM_SIZE, ZOOM_SIZE, hover ? -9449251 : -14405569);
        g.m_280509_(x + 1, y + 1, x + ZOOM_SIZE - 1, y + 2, Ink.alpha(0xFFFFFFFF, 0.06F));
        int colour = hover ? -5706509 : -1445386;
        int cx = x + ZOOM_SIZE / 2;
        int cy = y + ZOOM_SIZE / 2;
        g.m_280509_(cx - 5, cy - 1, cx + 5, cy + 1, colour);
        if (plus) {
            g.m_280509_(cx - 1, cy - 5, cx + 1, cy + 5, colour);
        }
    }

    private boolean insideMap(double x, double y) {
        return x >= mapX && x < mapX + mapW && y >= mapY && y < mapY + mapH;
    }

    // ---------------------------------------------------------------- drawing and input

    @Override
    public void m_280273_(GuiGraphics g) {
        // A flat backdrop over the whole screen.
        g.m_280509_(0, 0, f_96543_, f_96544_, -16314859);
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Chosen every frame, so a dimension change or a moving live model switches the model
        // while the screen is open.
        chooseModel();
        frameTick = partialTick;

        // The map's own backdrop and bars, instead of the default translucent screen dim.
        m_280273_(g);
        g.m_280024_(mapX, mapY, mapX + mapW, mapY + mapH,
                -15786455, -16314859);
        g.m_280509_(0, 0, f_96543_, TOP_BAR, -16050656);
        g.m_280509_(0, f_96544_ - BOTTOM_BAR, f_96543_, f_96544_, -16050656);
        g.m_280509_(0, TOP_BAR - 1, f_96543_, TOP_BAR, -14405569);
        g.m_280509_(0, f_96544_ - BOTTOM_BAR, f_96543_, f_96544_ - BOTTOM_BAR + 1, -14405569);

        // Each frame builds for up to 6 ms, which keeps the screen responsive while the model
        // fills in.
        if (model != null && !model.done()) {
            model.build(BUILD_BUDGET_NS);
        } else if (!spawn) {
            // Once this model is built, the frame's budget goes to other pending builds in the cache.
            MapCache.buildPending(BUILD_BUDGET_NS);
        }
        glide();

        // Pending GUI draws are flushed before the model draws with its own matrices.
        g.m_280262_();
        drawModel();
        // The shaded composite goes before the screen-space marks below.
        composite(g);

        if (model == null) {
            Layout.drawCentered(g, f_96547_, Component.m_237115_("map.velvarix.loading"),
                    f_96543_ / 2, mapY + mapH / 2 - 4, f_96543_ - 40, 0x9DB0C0);
        } else if (mc.f_91073_ != null && mc.f_91074_ != null) {
            // Marks are collected again every 20 frames.
            if (++marksAge > 20) {
                marksAge = 0;
                collectMarks(mc.f_91073_, mc.f_91074_);
            }

            // Reset every frame, so the hover only survives while the cursor is over a mark. A
            // later mark wins when two overlap.
            hovered = null;
            g.m_280588_(mapX, mapY, mapX + mapW, mapY + mapH);
            for (Mark mark : marks) {
                // People are raised 2.4 blocks and the rest 1.3, so markers float above heads and
                // objects rather than in them.
                float[] at = project(mark.at().f_82479_, mark.at().f_82480_ + (mark.kind() == Kind.PERSON ? 2.4 : 1.3),
                        mark.at().f_82481_);
                if (at == null) {
                    continue;
                }
                int x = Math.round(at[0]);
                int y = Math.round(at[1]);
                int reach = drawMark(g, mark, x, y);
                if (insideMap(mouseX, mouseY) && Math.abs(mouseX - x) <= reach && Math.abs(mouseY - y) <= reach) {
                    hovered = mark;
                }
            }

            pinned(g);
            self(g, mc);
            // Ends the scissor started above, so nothing outside the map area is clipped.
            g.m_280618_();
        }
        if (model != null) {
            zoomControl(g, mouseX, mouseY);
        }

        Component heading = model == null || model.done()
                ? m_96636_()
                : m_96636_().m_6881_().m_7220_(Component.m_237110_("map.velvarix.building",
                        Math.round(model.progress() * 100.0F)));
        // Noted in the heading when the shaded composite is on.
        if (graded) {
            heading = heading.m_6881_().m_7220_(Component.m_237115_("map.velvarix.shaded"));
        }
        int used = Layout.drawLeft(g, f_96547_, heading, 8, 7, f_96543_ / 3, 0xE9F1F6);
        Component controls = Component.m_237115_(topDown ? "map.velvarix.controls_top" : "map.velvarix.controls");
        Layout.drawRight(g, f_96547_, controls, f_96543_ - 8, 7, Math.max(40, f_96543_ - 24 - used), 0x9DB0C0);

        if (model != null) {
            CompassRose.draw(g, f_96547_, roseX(), roseY(), -yaw);
            if (Math.abs(mouseX - roseX()) <= 17
                    && Math.abs(mouseY - roseY()) <= 17) {
                g.m_280557_(f_96547_, Component.m_237115_("map.velvarix.compass_hint"), mouseX, mouseY);
            }
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
        // The unroll animation covers the map and its marks, but not the hover tooltip.
        unroll.draw(g, mapX, mapY, mapW, mapH);

        if (hovered != null && mc.f_91074_ != null) {
            // A straight-line distance in blocks from the player, rounded.
            long far = Math.round(mc.f_91074_.m_20182_().m_82554_(hovered.at()));
            g.m_280677_(f_96547_, List.of(hovered.name(),
                    Component.m_237110_("map.velvarix.distance", far).m_130940_(ChatFormatting.GRAY)),
                    Optional.empty(), mouseX, mouseY);
        }
    }

    private enum Kind {
        PERSON, WARDEN, PLACE, SIGN
    }

    /**
     * Draws one mark centred at {@code (x, y)} and returns how far from that point it should count as a
     * hover.
     */
    private static int drawMark(GuiGraphics g, Mark mark, int x, int y) {
        switch (mark.kind()) {
            case PERSON -> {
                int s = 9;
                int half = s / 2;
                // A one-pixel coloured border around the face. Its right and bottom edges sit one
                // pixel further out, because the fill's end is exclusive.
                g.m_280509_(x - half - 1, y - half - 1, x + half + 2, y + half + 2, mark.colour());
                if (mark.face() != null) {
                    PlayerFaceRenderer.m_280354_(g, mark.face(), x - half, y - half, s);
                } else {
                    g.m_280509_(x - half, y - half, x + half + 1, y + half + 1, -13614770);
                }
                return half + 2;
            }
            case WARDEN -> {
                // Two dark triangles, five rows each, make the outline. The four coloured rows
                // inside leave a one-pixel border.
                for (int i = 0; i < 5; i++) {
                    g.m_280509_(x - i, y - 4 + i, x + i + 1, y - 3 + i, -16050656);
                    g.m_280509_(x - i, y + 4 - i, x + i + 1, y + 5 - i, -16050656);
                }
                for (int i = 0; i < 4; i++) {
                    g.m_280509_(x - i, y - 3 + i, x + i + 1, y - 2 + i, mark.colour());
                    g.m_280509_(x - i, y + 3 - i, x + i + 1, y + 4 - i, mark.colour());
                }
                return 5;
            }
            case PLACE -> {
                icon(g, mark.icon(), x, y, 0.85F, mark.colour());
                return 8;
            }
            default -> {
                icon(g, mark.icon(), x, y, 0.6F, mark.colour());
                return 5;
            }
        }
    }

    /**
     * An item on a dark plate with a coloured ring, or a small coloured square when there is no item.
     */
    private static void icon(GuiGraphics g, ItemStack stack, int x, int y, float scale, int colour) {
        // Half the plate width. At a scale of 0.85 that is 7, and at 0.6 it is 5.
        int half = Math.round(8.0F * scale);
        int plate = -670559200;
        // Two overlapping rectangles make a plate with clipped corners, and the four thin fills
        // around it form the ring.
        g.m_280509_(x - half, y - half - 1, x + half, y + half + 1, plate);
        g.m_280509_(x - half - 1, y - half, x + half + 1, y + half, plate);
        g.m_280509_(x - half, y - half - 2, x + half, y - half - 1, colour);
        g.m_280509_(x - half, y + half + 1, x + half, y + half + 2, colour);
        g.m_280509_(x - half - 2, y - half, x - half - 1, y + half, colour);
        g.m_280509_(x + half + 1, y - half, x + half + 2, y + half, colour);
        if (stack.m_41619_()) {
            g.m_280509_(x - 2, y - 2, x + 3, y + 3, colour);
            return;
        }
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(x - half, y - half, 0.0F);
        // Items render 16 pixels wide, so the scale fits one onto the plate that starts at x -
        // half.
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280480_(stack, 0, 0);
        g.m_280168_().m_85849_();
    }

    /** The pinned course target, when it is in this dimension, as a pulsing pin. */
    private void pinned(GuiGraphics g) {
        if (!CourseTarget.pinnedHere()) {
            return;
        }
        Vec3 pinned = CourseTarget.pinnedAt();
        float[] at = project(pinned.f_82479_, pinned.f_82480_, pinned.f_82481_);
        if (at == null) {
            return;
        }
        // Pulses between the two tints three times as fast as the base time.
        int tint = Ink.mix(-866468, -7269, 0.5F + 0.5F * Ink.breathe(Ink.time() * 3.0F));
        Markers.pin(g, Math.round(at[0]), Math.round(at[1]), 13.0F, tint);
    }

    private void self(GuiGraphics g, Minecraft mc) {
        if (mc.f_91074_ == null || model == null || !model.contains(mc.f_91074_.m_20185_(), mc.f_91074_.m_20189_())) {
            return;
        }
        float[] at = project(mc.f_91074_.m_20185_(), mc.f_91074_.m_20186_() + 2.4, mc.f_91074_.m_20189_());
        if (at == null) {
            return;
        }
        int x = Math.round(at[0]);
        int y = Math.round(at[1]);

        // Heading, as a short line of dots along the player's horizontal look direction.
        Vec3 look = mc.f_91074_.m_20154_();
        // A point three blocks ahead at the same height gives the screen direction. Only the
        // horizontal look is used.
        float[] ahead = project(mc.f_91074_.m_20185_() + look.f_82479_ * 3.0,
                mc.f_91074_.m_20186_() + 2.4, mc.f_91074_.m_20189_() + look.f_82481_ * 3.0);
        if (ahead != null) {
            double dx = ahead[0] - at[0];
            double dy = ahead[1] - at[1];
            double length = Math.sqrt(dx * dx + dy * dy);
            // Skips the dots when looking nearly straight up or down, where the direction on
            // screen is noise.
            if (length > 0.5) {
                // Dots sit 7 to 10 pixels from the centre, outside the 11-pixel face.
                for (int i = 7; i <= 10; i++) {
                    int px = x + (int) Math.round(dx / length * i);
                    int py = y + (int) Math.round(dy / length * i);
                    g.m_280509_(px - 1, py - 1, px + 1, py + 1, 0xFFFFFFFF);
                }
            }
        }

        int s = 11;
        int half = s / 2;
        g.m_280509_(x - half - 1, y - half - 1, x + half + 2, y + half + 2, 0xFFFFFFFF);
        PlayerFaceRenderer.m_280354_(g,
                ClientSkins.self(), x - half, y - half, s);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons take the click first.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        int zoom = zoomHit(mouseX, mouseY);
        if (zoom != 0 && model != null) {
            userMoved = true;
            // Plus shrinks the distance by a quarter and minus grows it by a third, so one of each
            // is close to a round trip (0.75 * 1.33 ≈ 1).
            wantDistance = Mth.m_14036_(wantDistance * (zoom > 0 ? 0.75F : 1.33F), MIN_DISTANCE, MAX_DISTANCE);
            Minecraft.m_91087_().m_91106_().m_120367_(
                    SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
            return true;
        }
        if (!insideMap(mouseX, mouseY)) {
            return false;
        }
        // A press is only recorded inside the map, so drags and releases that start elsewhere pass
        // through.
        pressed = true;
        pressButton = button;
        pressX = mouseX;
        pressY = mouseY;
        dragged = false;
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!pressed) {
            return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
        }
        // Up to 3 pixels of Manhattan movement still counts as a click, not a drag.
        if (!dragged && Math.abs(mouseX - pressX) + Math.abs(mouseY - pressY) > 3.0) {
            dragged = true;
        }
        if (!dragged) {
            return true;
        }
        userMoved = true;
        // Left drags the ground when the view is top down; tilted, left rotates. Shift swaps the two.
        boolean move = topDown ? pressButton == 0 : pressButton != 0;
        if (m_96638_()) {
            move = !move;
        }
        if (move) {
            // The ground covered by one screen pixel at the current zoom.
            double perPixel = distance * TAN_HALF_FOV * 2.0 / Math.max(1, mapH);
            double radians = Math.toRadians(yaw);
            double rightX = Math.cos(radians);
            double rightZ = Math.sin(radians);
            double upX = Math.sin(radians);
            double upZ = -Math.cos(radians);
            // The screen axes turned by the yaw into world x and z. Dragging right moves the focus
            // left, so the ground moves with the cursor.
            wantX += (-rightX * dragX + upX * dragY) * perPixel;
            wantZ += (-rightZ * dragX + upZ * dragY) * perPixel;
            // The focus is set directly so drags feel immediate instead of eased.
            focusX = wantX;
            focusZ = wantZ;
        } else {
            wantYaw += (float) dragX * 0.45F;
            yaw = wantYaw;
            if (!topDown) {
                // The tilt stays between 15° and 88°, so dragging never reaches the overhead angle
                // that turns on orthographic mode.
                wantPitch = Mth.m_14036_(wantPitch + (float) dragY * 0.45F, 15.0F, 88.0F);
                pitch = wantPitch;
            }
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (pressed && button == pressButton) {
            // Only a left press without a drag counts as a click. It pins what is under the
            // cursor.
            boolean click = !dragged && button == 0;
            pressed = false;
            if (click && hovered != null) {
                CourseTarget.pin(hovered.name(), hovered.at());
                Minecraft mc = Minecraft.m_91087_();
                if (mc.f_91074_ != null) {
                    mc.f_91074_.m_5661_(
                            Component.m_237110_("map.velvarix.pinned", hovered.name()).m_130940_(ChatFormatting.GOLD),
                            true);
                }
            } else if (click) {
                // Not on a mark: pin the ground under the cursor, so any visible terrain can be kept as a
                // waypoint.
                Vec3 ground = pick(mouseX, mouseY);
                if (ground != null) {
                    Component name = Component.m_237115_("map.velvarix.custom_pin");
                    CourseTarget.pin(name, ground);
                    Minecraft mc = Minecraft.m_91087_();
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(
                                Component.m_237110_("map.velvarix.pinned", name).m_130940_(ChatFormatting.GOLD),
                                true);
                    }
                }
            }
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean pressed;
    private int pressButton;
    private double pressX;
    private double pressY;
    private boolean dragged;

    private Mark hovered;

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (!insideMap(mouseX, mouseY)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        userMoved = true;
        // Zooms in by 16% per notch and out by 19%, so one notch each way nearly cancels (0.84 *
        // 1.19 ≈ 1).
        wantDistance = Mth.m_14036_(wantDistance * (delta > 0.0 ? 0.84F : 1.19F), MIN_DISTANCE, MAX_DISTANCE);
        return true;
    }

    @Override
    public void m_7861_() {
        // The screen is destroyed on close, so the view has to go to a field that outlives it.
        savedTopDown = topDown;
        super.m_7861_();
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while the map is open.
        return false;
    }
}
