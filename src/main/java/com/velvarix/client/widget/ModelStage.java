package com.velvarix.client.widget;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The angle and zoom a 3D item model is viewed from, with drag to turn and
 * scroll to zoom.
 *
 * <ul>
 *   <li><b>Flat</b> — items without a 3D GUI model: turn and drag stay inside
 *       ±62° yaw and ±46° pitch, and the idle motion sways side to side.</li>
 *   <li><b>Full</b> — 3D models get a free horizontal turntable plus a clamped
 *       pitch.</li>
 *   <li><b>Showcase</b> — ignores scroll zoom and keeps its idle motion even
 *       after being dragged.</li>
 * </ul>
 */
@OnlyIn(Dist.CLIENT)
public final class ModelStage {

    private static final float FLAT_YAW = 62f;
    private static final float FLAT_PITCH = 46f;
    private static final float MIN_ZOOM = 0.55f;
    private static final float MAX_ZOOM = 2.6f;
    /**
     * Unused in the shown code.
     */
    private static final float FIXED_SCALE = 0.5f;

    private float yaw;
    private float pitch = 12f;
    private float zoom = 1f;
    private float wantZoom = 1f;
    private boolean dragging;
    private boolean touched;    // once the player takes the wheel, stop drifting
    private double lastX, lastY;
    private long lastFrameNanos;
    /**
     * Drives the flat sway in seconds; it only advances on idle frames.
     */
    private float idleClock;    // ticks while idle, freezes while dragging
    private boolean flat;       // an item without a 3D GUI model: constrained rotation
    private boolean showcase;   // no zoom, idle motion never stops

    /** The resting posture: 28° yaw, 12° pitch. */
    public ModelStage() {
        this(28, 12);
    }

    public ModelStage(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Back to the resting angle and zoom. */
    public void reset() {
        this.yaw = 28;
        this.pitch = 12;
        this.zoom = 1f;
        this.wantZoom = 1f;
        this.touched = false;
        this.dragging = false;
    }

    public boolean dragging() {
        return dragging;
    }

    /** Showcase mode: scroll does not zoom, and idle turning continues after a drag. */
    public ModelStage showcase() {
        this.showcase = true;
        return this;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int x, int y, int w, int h) {
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) {
            return false;
        }
        this.dragging = true;
        touched = true;
        this.lastX = mouseX;
        this.lastY = mouseY;
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY) {
        if (!dragging) {
            return false;
        }
        // One pixel of horizontal drag turns one degree; vertical drag tilts at half that rate.
        this.yaw -= (float) (mouseX - lastX);
        this.pitch += (float) (mouseY - lastY) * 0.5f;
        this.lastX = mouseX;
        this.lastY = mouseY;
        // The clamp uses the flat flag set by the last draw, so before the first frame Full limits
        // apply.
        clamp();
        return true;
    }

    public void mouseReleased() {
        dragging = false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta, int x, int y, int w, int h) {
        if (showcase) {
            return false;   // a showcase does not zoom
        }
        if (mouseX < x || mouseX >= x + w || mouseY < y || mouseY >= y + h) {
            return false;
        }
        // 0.86956525 is 1 / 1.15, so one step in and one out return to the same zoom, within
        // MIN_ZOOM to MAX_ZOOM.
        wantZoom = Mth.m_14036_(wantZoom * (delta > 0 ? 1.15f : 0.86956525f), MIN_ZOOM, MAX_ZOOM);
        // Marks the player's takeover, which stops idle turning unless in showcase mode.
        touched = true;
        return true;
    }

    /** Draw {@code stack} centred at ({@code centreX},{@code centreY}) at {@code size} pixels per model unit. */
    public void render(GuiGraphics g, ItemStack stack, float centreX, float centreY, float size) {
        render(g, stack, centreX, centreY, size, 0f);
    }

    /** As above, with the model shifted down by {@code biasY} model units before rotation. */
    public void render(GuiGraphics g, ItemStack stack, float centreX, float centreY, float size, float biasY) {
        render(g, stack, centreX, centreY, size, biasY, null);
    }

    /**
     * Draw a long model scaled so {@code spanBlocks} fills {@code heightPixels},
     * with the pivot raised to {@code midBlocks}; both are halved into model
     * space.
     */
    public void renderLong(GuiGraphics g, ItemStack stack, float centreX, float centreY,
                           float heightPixels, float spanBlocks, float midBlocks, int[] clip) {
        // Example: 120 pixels for a 3-block span gives 120 / 1.5 = 80 pixels per model unit.
        render(g, stack, centreX, centreY, heightPixels / (spanBlocks * 0.5f), midBlocks * 0.5f, clip);
    }

    /**
     * As above, scissored to the rect {@code {x, y, w, h}} when {@code clip} is
     * given, so a model larger than its box is cropped.
     */
    public void render(GuiGraphics g, ItemStack stack, float centreX, float centreY,
                       float size, float biasY, int[] clip) {
        if (stack.m_41619_()) {
            return;
        }
        if (clip != null) {
            // Clip is {x, y, w, h}; the scissor takes corner coordinates, so width and height are
            // added.
            g.m_280588_(clip[0], clip[1], clip[0] + clip[2], clip[1] + clip[3]);
        }
        try {
            draw(g, stack, centreX, centreY, size, biasY);
        } finally {
            if (clip != null) {
                g.m_280618_();
            }
        }
    }

    private void draw(GuiGraphics g, ItemStack stack, float centreX, float centreY, float size, float biasY) {
        Minecraft mc = Minecraft.m_91087_();
        BakedModel model = mc.m_91291_().m_174264_(stack, mc.f_91073_, mc.f_91074_, 0);
        // Items without a 3D GUI model use the constrained rotation.
        flat = !model.m_7539_();

        idle();
        clamp();

        float scale = size * zoom;
        g.m_280168_().m_85836_();
        // The z of 160 lifts the model in front of the flat GUI layers at depth 0.
        g.m_280168_().m_252880_(centreX, centreY, 160f);
        // The negative y scale flips model space, where y rises, into screen space, where y falls.
        g.m_280168_().m_85841_(scale, -scale, scale);
        g.m_280168_().m_252781_(Axis.f_252529_.m_252977_(pitch));
        g.m_280168_().m_252781_(Axis.f_252436_.m_252977_(yaw));
        g.m_280168_().m_252880_(0, -biasY, 0);

        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // Flat items get flat-item lighting; 3D lighting is restored afterwards.
        if (flat) {
            Lighting.m_84930_();
        }
        mc.m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 0xF000F0,
                OverlayTexture.f_118083_, g.m_280168_(), buffers, mc.f_91073_, 0);
        // Flushing here draws the model while the flat lighting is still set, before 3D lighting
        // returns.
        buffers.m_109911_();
        if (flat) {
            Lighting.m_84931_();
        }
        g.m_280168_().m_85849_();
    }

    private void idle() {
        long now = System.nanoTime();
        long last = lastFrameNanos;
        lastFrameNanos = now;
        // The first frame has no previous time, so dt is 0; long stalls are capped at a quarter
        // second to prevent jumps.
        float dt = last == 0 ? 0 : Mth.m_14036_((now - last) / 1_000_000_000f, 0f, 0.25f);

        // Eases toward the target zoom at about 12 per second; the min stops overshoot when dt is
        // large.
        zoom += (wantZoom - zoom) * Math.min(1f, dt * 12f);

        if (last == 0 || dragging || (touched && !showcase)) {
            return; // first frame, or the player has taken over
        }
        // A flat item has no turntable to spin: sway the view side to side
        // instead, inside the flat rotation range.
        idleClock += dt;
        // The flat sway stays within plus or minus 26 degrees, well inside FLAT_YAW; Full spins at
        // 22 degrees per second.
        yaw = flat ? Mth.m_14031_(idleClock * 0.55f) * 26f : yaw + dt * 22f;
    }

    private void clamp() {
        if (flat) {
            yaw = Mth.m_14036_(yaw, -FLAT_YAW, FLAT_YAW);
            pitch = Mth.m_14036_(pitch, -FLAT_PITCH, FLAT_PITCH);
        } else {
            // Wraps the yaw into 0 to 360, so -30 becomes 330; plain % would keep the negative
            // value.
            yaw = ((yaw % 360f) + 360f) % 360f;
            pitch = Mth.m_14036_(pitch, -35f, 35f);
        }
    }
}
