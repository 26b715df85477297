/*
 * Renders the fishing bobber entity in up to four pieces: either a flat textured quad or a
 * hanging, spinning lure, then a fish item model, then a sagging line back to the owner's rod tip.
 * The fish either circles in toward the bait or dangles from the hook. Its species, and the phase,
 * approach and tension values that steer the animation, come from FishingHudState. The fish stack
 * is cached in static fields shared by all instances. Every piece takes its motion from the
 * entity's tick count plus partial ticks, and renderLure and renderLine compute the same lure
 * wobble, so the two must stay in step.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;
import com.velvarix.client.FishingHudState;
import com.velvarix.data.VelvaRixData;
import com.velvarix.entity.FishingBobberEntity;
import com.velvarix.fish.FishStack;
import com.velvarix.fishing.FishingSession;
import com.velvarix.item.FishingRodItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws the bobber or lure, the fishing line out to the tip of the rod, and the fish that is approaching or hooked.
 */
@OnlyIn(Dist.CLIENT)
public class BobberRenderer extends EntityRenderer<FishingBobberEntity> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("textures/entity/fishing_hook.png");
    private static final RenderType RENDER_TYPE = RenderType.m_110452_(TEXTURE);
    private static final ResourceLocation LURE =
            VelvaRix.id("textures/entity/lure.png");
    private static final RenderType LURE_TYPE = RenderType.m_110458_(LURE);

    /** How far below the bobber's position the lure hangs. Visual only. */
    private static final float LURE_DEPTH = 0.42F;

    /**
     * The cached fish stack and the species it was built for. Both are static, so every bobber on
     * screen shows the same cached fish.
     */
    private static ItemStack hooked = ItemStack.f_41583_;
    private static ResourceLocation hookedSpecies;

    public BobberRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(FishingBobberEntity bobber) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(FishingBobberEntity bobber, float yaw, float partialTicks, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // Outer save. The quad or lure, the fish and the line are all placed relative to the
        // bobber's origin, and the pose is restored before the superclass call.
        pose.m_85836_();

        // The hanging lure is drawn only while the bobber is FLOATING. A lure in any other state
        // falls back to the flat quad below, drawn with the lure texture.
        boolean lure = bobber.isLure()
                && bobber.getState() == FishingBobberEntity.State.FLOATING;

        if (lure) {
            renderLure(bobber, partialTicks, pose, buffers, light);
        } else {
            pose.m_85836_();
            // The vertex method puts corners at ±0.5, so after this halving the quad is 0.5 blocks
            // across. It is then turned by the dispatcher's rotation and flipped 180 degrees about
            // Y.
            pose.m_85841_(0.5F, 0.5F, 0.5F);
            pose.m_252781_(this.f_114476_.m_253208_());
            pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));

            PoseStack.Pose entry = pose.m_85850_();
            Matrix4f matrix = entry.m_252922_();
            Matrix3f normals = entry.m_252943_();
            VertexConsumer consumer = buffers.m_6299_(bobber.isLure() ? LURE_TYPE : RENDER_TYPE);

            // The corners run (0,0), (1,0), (1,1), (0,1) before centring, with v set to 1 on the
            // bottom edge and 0 on the top.
            vertex(consumer, matrix, normals, light, 0.0F, 0, 0, 1);
            vertex(consumer, matrix, normals, light, 1.0F, 0, 1, 1);
            vertex(consumer, matrix, normals, light, 1.0F, 1, 1, 0);
            vertex(consumer, matrix, normals, light, 0.0F, 1, 0, 0);

            pose.m_85849_();
        }

        // A biting bobber shows the hooked fish. Otherwise it shows the approaching fish, which
        // only appears in the APPROACH phase and only on the bobber owned by the client's player.
        if (bobber.isBiting()) {
            renderHookedFish(bobber, partialTicks, pose, buffers, light);
        } else {
            renderApproachingFish(bobber, partialTicks, pose, buffers, light);
        }

        /* The line is only drawn while the owner holds a rod in either hand. */
        Player owner = bobber.getOwnerForRender() instanceof Player p ? p : null;
        boolean rod = owner != null
                && (owner.m_21205_().m_41720_() instanceof FishingRodItem
                    || owner.m_21206_().m_41720_() instanceof FishingRodItem);

        if (owner != null && rod) {
            renderLine(bobber, owner, partialTicks, pose, buffers, lure);
        }

        // Restored first so the superclass call gets the pose exactly as it came in.
        pose.m_85849_();
        super.m_7392_(bobber, yaw, partialTicks, pose, buffers, light);
    }

    /* ---------------------------------------------------------------------
     *   The fish
     * --------------------------------------------------------------------- */

    /**
     * The fish the hook has found, built from the HUD state. Kept as a single stack and rebuilt only when the species changes, so the
     * wobbling that follows does not allocate every frame.
     */
    private static ItemStack hookedStack() {
        ResourceLocation species = FishingHudState.species();

        // A null species returns empty without clearing the cache, so if the same species comes
        // back later, the old stack is reused.
        if (species == null) {
            return ItemStack.f_41583_;
        }

        // The weight is read only when the stack is rebuilt, so a weight change under the same
        // species keeps the earlier stack. An unknown species caches the empty stack, and both
        // callers then draw nothing.
        if (!species.equals(hookedSpecies)) {
            hookedSpecies = species;
            hooked = VelvaRixData.species(species)
                    .map(version -> FishStack.create(
                            version, FishingHudState.weight(), 50, 0, "", null))
                    .orElse(ItemStack.f_41583_);
        }

        return hooked;
    }

    /**
     * The fish circling under the surface and making for the bait.
     */
    private void renderApproachingFish(FishingBobberEntity bobber, float partialTicks, PoseStack pose,
                                       MultiBufferSource buffers, int light) {
        // The approaching fish is shown only for the bobber whose owner is the same object as the
        // player held by the Minecraft client instance.
        if (bobber.getOwnerForRender() != Minecraft.m_91087_().f_91074_) {
            return;
        }

        if (FishingHudState.phase() != FishingSession.Phase.APPROACH) {
            return;
        }

        ItemStack stack = hookedStack();

        if (stack.m_41619_()) {
            return;
        }

        /* The approach value drives how far away the fish still is and how big it looks getting there. */
        float nearness = Mth.m_14036_(FishingHudState.approach(), 0.0F, 1.0F);
        // The distance from the bobber shrinks from 2.95 blocks at nearness 0 to 1.65 at 0.5 and
        // 0.35 at 1.
        float radius = 2.6F * (1.0F - nearness) + 0.35F;

        /* Each bobber gets its own approach direction. */
        float angle = bobber.m_19879_() * 61 % 360;
        float time = bobber.f_19797_ + partialTicks;
        // The side-to-side weave reaches up to 0.3 radians and fades to zero as nearness reaches
        // 1.
        float weave = Mth.m_14031_(time * 0.35F) * 0.3F * (1.0F - nearness);
        // 0.017453292 is π/180 and turns the angle from degrees into radians. The weave is added
        // afterwards because it is already in radians.
        float rad = angle * 0.017453292F + weave;

        pose.m_85836_();
        // The fish sits on a circle of the current radius. Its depth runs from 0.75 below the
        // origin at nearness 0 to 0.45 below at nearness 1.
        pose.m_85837_(Mth.m_14089_(rad) * radius,
                -0.45D - 0.3D * (1.0F - nearness),
                Mth.m_14031_(rad) * radius);

        // The heading comes from the approach angle, with a sway of up to ±14 degrees on top. The
        // last rotation tips the item 90 degrees about X.
        pose.m_252781_(Axis.f_252436_.m_252977_(-angle - 90.0F));
        pose.m_252781_(Axis.f_252436_.m_252977_(
                Mth.m_14031_(time * 0.8F) * 14.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));

        // The fish grows from 0.42 to 0.70 as nearness goes from 0 to 1.
        float scale = 0.42F + 0.28F * nearness;
        pose.m_85841_(scale, scale, scale);

        Minecraft.m_91087_().m_91291_().m_269128_(stack,
                ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                pose, buffers, bobber.m_9236_(), 0);

        pose.m_85849_();
    }

    /**
     * The fish that has taken the bait, hanging under the bobber and twisting the line.
     */
    private void renderHookedFish(FishingBobberEntity bobber, float partialTicks, PoseStack pose,
                                  MultiBufferSource buffers, int light) {
        ItemStack stack = hookedStack();

        if (stack.m_41619_()) {
            return;
        }

        float time = bobber.f_19797_ + partialTicks;

        pose.m_85836_();
        // The fish hangs 0.28 below the bobber's origin.
        pose.m_85837_(0.0D, -0.28D - 0.0D, 0.0D);
        pose.m_252781_(this.f_114476_.m_253208_());
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F));

        /* Twisting and dragging on the line. */
        pose.m_252880_(Mth.m_14031_(time * 0.55F) * 0.10F,
                Mth.m_14031_(time * 0.90F) * 0.04F, 0.0F);
        pose.m_252781_(Axis.f_252403_.m_252977_(
                Mth.m_14031_(time * 0.7F) * 22.0F));

        pose.m_85841_(0.60F, 0.60F, 0.60F);

        Minecraft.m_91087_().m_91291_().m_269128_(stack,
                ItemDisplayContext.GROUND, light, OverlayTexture.f_118083_,
                pose, buffers, bobber.m_9236_(), 0);

        pose.m_85849_();
    }

    private void renderLure(FishingBobberEntity bobber, float partialTicks, PoseStack pose,
                            MultiBufferSource buffers, int light) {
        float age = bobber.f_19797_ + partialTicks;
        boolean biting = bobber.isBiting();
        // While biting, the lure sways wider (0.16 instead of 0.06) and faster (1.1 instead of
        // 0.35 per tick), and spins 30 degrees per tick instead of 9. renderLine repeats this
        // wobble formula to reach the lure, so both places must change together.
        float strength = biting ? 0.16F : 0.06F;
        float wobble = Mth.m_14031_(age * (biting ? 1.1F : 0.35F)) * strength;

        pose.m_85836_();
        // The lure hangs LURE_DEPTH below the origin, with a slow bob of ±0.03 on top.
        pose.m_252880_(wobble, -LURE_DEPTH + Mth.m_14031_(age * 0.21F) * 0.03F, 0.0F);
        pose.m_252781_(Axis.f_252436_.m_252977_(age * (biting ? 30.0F : 9.0F)));
        pose.m_85841_(0.34F, 0.34F, 0.34F);

        PoseStack.Pose entry = pose.m_85850_();
        VertexConsumer consumer = buffers.m_6299_(LURE_TYPE);
        vertex(consumer, entry.m_252922_(), entry.m_252943_(), light, 0.0F, 0, 0, 1);
        vertex(consumer, entry.m_252922_(), entry.m_252943_(), light, 1.0F, 0, 1, 1);
        vertex(consumer, entry.m_252922_(), entry.m_252943_(), light, 1.0F, 1, 1, 0);
        vertex(consumer, entry.m_252922_(), entry.m_252943_(), light, 0.0F, 1, 0, 0);

        pose.m_85849_();
    }

    private void renderLine(FishingBobberEntity bobber, Player player, float partialTicks,
                            PoseStack pose, MultiBufferSource buffers, boolean lure) {
        // The tip is treated as a world position. The bobber's position is interpolated the same
        // way, so the difference gives the line's vector relative to the bobber's origin.
        Vec3 tip = RodTip.of(player, partialTicks);

        double x = Mth.m_14139_(partialTicks, bobber.f_19854_, bobber.m_20185_());
        double y = Mth.m_14139_(partialTicks, bobber.f_19855_, bobber.m_20186_());
        double z = Mth.m_14139_(partialTicks, bobber.f_19856_, bobber.m_20189_());

        // For the float, the line leaves 0.2 above the origin. For the lure it leaves from the
        // origin itself, where the short lure segment meets it.
        float offset = lure ? 0.0F : 0.2F;
        float dx = (float) (tip.f_82479_ - x) - 0.0F;
        float dy = (float) (tip.f_82480_ - y) - offset;
        float dz = (float) (tip.f_82481_ - z) - 0.0F;

        float slack = 1.0F;

        boolean own = player == Minecraft.m_91087_().f_91074_ && FishingHudState.isActive();

        // Biting sets slack to 0.45. While the client's own session is in REELING, tension
        // overrides it, running from 0.35 at tension 0 down to 0.05 at tension 1.
        if (bobber.isBiting()) {
            slack = 0.45F;
        }

        if (own && FishingHudState.phase() == FishingSession.Phase.REELING) {
            slack = 0.35F - 0.30F * Mth.m_14036_(FishingHudState.tension(), 0.0F, 1.0F);
        }

        float span = Mth.m_14116_(dx * dx + dz * dz);
        // Sag grows with the horizontal span and is capped at 1.4 before slack is applied. A span
        // of 10 gives min(1.4, 0.8) = 0.8, and with biting slack that becomes 0.36.
        float droop = Math.min(1.4F, span * 0.07F + 0.1F) * slack;

        /* Draw the line as short black segments sagging between the bobber and the rod tip. */
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110504_());
        PoseStack.Pose entry = pose.m_85850_();

        if (lure) {
            float age = bobber.f_19797_ + partialTicks;
            float wobble = Mth.m_14031_(age * (bobber.isBiting() ? 1.1F : 0.35F))
                    * (bobber.isBiting() ? 0.16F : 0.06F);

            // Joins the wobbling lure, 0.10 above its hanging depth, to the origin where the main
            // line starts.
            segment(consumer, entry, wobble, -LURE_DEPTH + 0.10F, 0.0F, 0.0F, 0.0F, 0.0F);
        }

        int count = 24;
        float lastX = 0.0F;
        float lastY = offset;
        float lastZ = 0.0F;

        // The sag term is zero at t=0 and t=1, so the line starts exactly at (0, offset, 0) and
        // ends exactly at the tip. At t=0.5 it lowers the line by droop × 0.825, and the (1 -
        // 0.35t) factor moves the deepest sag toward the bobber.
        for (int i = 1; i <= count; i++) {
            float t = (float) i / count;
            float px = dx * t;
            float py = offset + dy * t - droop * 4.0F * t * (1.0F - t) * (1.0F - t * 0.35F);
            float pz = dz * t;

            segment(consumer, entry, lastX, lastY, lastZ, px, py, pz);

            // Each segment starts where the previous one ended, so the 24 pieces form one unbroken
            // line.
            lastX = px;
            lastY = py;
            lastZ = pz;
        }
    }

    private static void segment(VertexConsumer consumer, PoseStack.Pose entry,
                                float ax, float ay, float az,
                                float bx, float by, float bz) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float length = Mth.m_14116_(dx * dx + dy * dy + dz * dz);

        // Segments shorter than 1e-5 are skipped, which stops the normalisation below from
        // dividing by nearly zero, as when two points coincide.
        if (length < 1.0E-5F) {
            return;
        }

        dx /= length;
        dy /= length;
        dz /= length;

        // Both ends are opaque black and carry the normalised segment direction as their normal.
        consumer.m_252986_(entry.m_252922_(), ax, ay, az).m_6122_(0, 0, 0, 255)
                .m_252939_(entry.m_252943_(), dx, dy, dz).m_5752_();
        consumer.m_252986_(entry.m_252922_(), bx, by, bz).m_6122_(0, 0, 0, 255)
                .m_252939_(entry.m_252943_(), dx, dy, dz).m_5752_();
    }

    /**
     * Emits one white quad corner using the given light. x and y, which run from 0 to 1, are
     * shifted to the range -0.5 to 0.5 so the quad is centred on the pose origin, and the normal
     * points along +Y.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normals,
                               int light, float x, int y, int u, int v) {
        consumer.m_252986_(matrix, x - 0.5F, y - 0.5F, 0.0F).m_6122_(255, 255, 255, 255)
                .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(light).m_252939_(normals, 0.0F, 1.0F, 0.0F).m_5752_();
    }
}
