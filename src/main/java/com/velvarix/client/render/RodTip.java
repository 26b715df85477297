package com.velvarix.client.render;

import com.velvarix.item.FishingRodItem;
import com.velvarix.item.RodTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Where a fishing rod's tip is in the world.
 *
 * In first person the tip is read from the last-drawn hand pose and corrected
 * for the world FOV. Other players' tips are computed from their arm pose each
 * time they are rendered; vanilla's estimate stands in when no recent capture
 * exists.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class RodTip {

    // Rod tip in the item model's own space.
    private static final Vector3f TIP = new Vector3f(-0.009375006f, 1.49375f, -0.003125012f);

    // Rod tip for the ice style model.
    private static final Vector3f ICE_TIP = new Vector3f(-0.059374988f, 0.78f, 0.053125024f);

    // FOV the hand is drawn with
    private static final double HAND_FOV = 70.0;

    // Captures older than this are ignored.
    private static final long STALE_NANOS = 150_000_000L;

    /**
     * The ice style rod uses a shorter model, so its tip sits at a different point; any other item
     * or style falls back to the standard tip.
     */
    private static Vector3f tipOf(ItemStack rod) {
        return rod.m_41720_() instanceof FishingRodItem rodItem && rodItem.tier().style() == RodTier.Style.ICE
                ? ICE_TIP : TIP;
    }

    /**
     * Reused on every capture to avoid allocating; only valid while firstPersonAt is within
     * STALE_NANOS of now.
     */
    private static final Vector3f firstPerson = new Vector3f();
    private static long firstPersonAt;

    // FOV the world was last drawn with
    private static double worldFov = HAND_FOV;

    /**
     * A third-person tip in world space and the System.nanoTime() at which it was computed.
     */
    private record Seen(Vec3 tip, long at) {}

    /**
     * Keyed by entity id. Entries are removed when a player stops holding a rod, or pruned once
     * the map passes 64 entries.
     */
    private static final Map<Integer, Seen> THIRD_PERSON = new HashMap<>();

    private RodTip() {}

    /**
     * Record where the held rod's tip lands in view space under the given
     * first-person item pose.
     */
    static void captureFirstPerson(PoseStack pose, ItemStack rod) {
        Vector3f tip = tipOf(rod);
        // The last pose matrix maps model space to view space, so w = 1 picks up the translation.
        Vector4f tipView = pose.m_85850_().m_252922_().transform(new Vector4f(tip.x, tip.y, tip.z, 1));
        firstPerson.set(tipView.x, tipView.y, tipView.z);
        firstPersonAt = System.nanoTime();
    }

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // Only FOVs taken from the configured setting are kept; the hand pass reports its own FOV,
        // which would make the stretch in fromView always 1.
        if (event.usedConfiguredFov()) {
            worldFov = event.getFOV();
        }
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        Player player = event.getEntity();
        // thirdPerson needs an AbstractClientPlayer; other players are skipped and fall back to
        // the vanilla estimate.
        if (!(player instanceof AbstractClientPlayer client)) return;

        HumanoidArm arm = rodArm(player);
        if (arm == null) {
            // Dropping the entry stops a stale tip from being used after the rod is put away.
            THIRD_PERSON.remove(player.m_19879_());
            return;
        }

        Vec3 tip = thirdPerson(event.getRenderer(), client, arm, event.getPartialTick());
        if (tip != null) {
            THIRD_PERSON.put(player.m_19879_(), new Seen(tip, System.nanoTime()));
        }

        // Pruning only runs past 64 entries, so players who left render range stay in the map
        // until then.
        if (THIRD_PERSON.size() > 64) {
            THIRD_PERSON.values().removeIf(seen -> System.nanoTime() - seen.at() > STALE_NANOS);
        }
    }

    /**
     * Zeroing firstPersonAt makes the first-person capture count as stale, because now minus 0 is
     * far larger than STALE_NANOS.
     */
    public static void clear() {
        THIRD_PERSON.clear();
        firstPersonAt = 0;
    }

    /** Where the tip of the player's rod is in the world. */
    public static Vec3 of(Player player, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();

        boolean self = player == mc.f_91074_;
        // The view-space capture only applies while the camera is in first person; in third person
        // the player is rendered like anyone else.
        if (self && mc.f_91066_.m_92176_().m_90612_()) {
            // A capture older than 150 ms means the hand was not drawn recently, for example when
            // the hand is hidden, so the vanilla estimate is used instead.
            if (now - firstPersonAt < STALE_NANOS) {
                return fromView(mc, firstPerson);
            }
            return vanillaFirstPerson(mc, player, partial);
        }

        Seen seen = THIRD_PERSON.get(player.m_19879_());
        if (seen != null && now - seen.at() < STALE_NANOS) {
            return seen.tip();
        }
        return vanillaThirdPerson(player, partial);
    }

    // The arm holding a rod, main hand first; null if neither hand has one.
    private static HumanoidArm rodArm(Player player) {
        if (player.m_21205_().m_41720_() instanceof FishingRodItem) return player.m_5737_();
        if (player.m_21206_().m_41720_() instanceof FishingRodItem) return player.m_5737_().m_20828_();
        return null;
    }

    /**
     * Turns a view-space tip into a world position using the camera's rotation and position.
     */
    private static Vec3 fromView(Minecraft mc, Vector3f tip) {
        Camera camera = mc.f_91063_.m_109153_();

        // The hand is drawn with a fixed FOV; scale x and y by the ratio of the
        // world's FOV to it so the tip lines up with the world.
        double stretch = Math.tan(Math.toRadians(worldFov) / 2) / Math.tan(Math.toRadians(HAND_FOV) / 2);

        // view space to camera-local space: x and z flip
        Vector3f local = new Vector3f((float) (-tip.x * stretch), (float) (tip.y * stretch), -tip.z);
        // Rotate into world orientation, then offset from the camera's world position.
        camera.m_253121_().transform(local);
        return camera.m_90583_().m_82520_(local.x, local.y, local.z);
    }

    private static Vec3 thirdPerson(PlayerRenderer renderer, AbstractClientPlayer player, HumanoidArm arm,
                                    float partial) {
        // rodArm checks the main hand first, so the main-arm comparison picks the same stack that
        // made rodArm return this arm.
        ItemStack rod = arm == player.m_5737_() ? player.m_21205_() : player.m_21206_();
        Minecraft mc = Minecraft.m_91087_();
        boolean left = arm == HumanoidArm.LEFT;

        ItemDisplayContext context = left
                ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;

        // Rebuild the player renderer's pose relative to the player's feet.
        PoseStack pose = new PoseStack();
        // Sneaking lowers the model by 0.125, matching the renderer's crouch offset.
        if (player.m_6047_()) pose.m_252880_(0.0F, -0.125F, 0.0F);

        float body = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - body));
        // Flips x and y and scales by 0.9375, as the living-entity renderer does before drawing
        // the model.
        pose.m_85841_(-1, -1, 1);
        pose.m_85841_(0.9375F, 0.9375F, 0.9375F);
        // Shifts the model origin from the pivot down to the feet.
        pose.m_252880_(0.0F, -1.501F, 0.0F);

        // move onto the holding arm, then into the item-in-hand position
        ((PlayerModel<?>) renderer.m_7200_()).m_6002_(arm, pose);
        // These rotations and the offset of 1/16 sideways, 0.125 up and 0.625 forward place the
        // item in the hand as the item-in-hand layer does; the sideways sign mirrors for the left
        // arm.
        pose.m_252781_(Axis.f_252529_.m_252977_(-90));
        pose.m_252781_(Axis.f_252436_.m_252977_(180));
        pose.m_252880_((left ? -1 : 1) / 16.0F, 0.125F, -0.625F);

        BakedModel model = mc.m_91291_().m_174264_(rod, player.m_9236_(), player, player.m_19879_());
        // Applies the model's display transform for this hand, so the tip matches the drawn rod,
        // including any per-tier model.
        ForgeHooksClient.handleCameraTransforms(pose, model, context, left);

        // tip offset from the player's interpolated position
        Vector3f tip = tipOf(rod);
        // The pose is relative to the player's feet, so the result is a world offset that gets
        // added to the interpolated position.
        Vector4f tipView = pose.m_85850_().m_252922_().transform(new Vector4f(tip.x, tip.y, tip.z, 1));
        double x = Mth.m_14139_(partial, player.f_19854_, player.m_20185_());
        double y = Mth.m_14139_(partial, player.f_19855_, player.m_20186_());
        double z = Mth.m_14139_(partial, player.f_19856_, player.m_20189_());
        return new Vec3(x + tipView.x, y + tipView.y, z + tipView.z);
    }

    // Vanilla's first-person estimate of the line's start.
    private static Vec3 vanillaFirstPerson(Minecraft mc, Player player, float partial) {
        int side = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;

        // Scales the near-plane point by 960 over the FOV; at 70 that is about 13.7.
        double scale = 960.0 / mc.f_91066_.m_231837_().m_231551_();

        Vec3 near = mc.f_91063_.m_109153_().m_167684_()
                .m_167695_(side * 0.525F, -0.1F).m_82490_(scale);

        return new Vec3(
                Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) + near.f_82479_,
                Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + near.f_82480_ + player.m_20192_(),
                Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) + near.f_82481_);
    }

    // Vanilla's third-person estimate of the line's start.
    private static Vec3 vanillaThirdPerson(Player player, float partial) {
        int side = player.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;

        // 0.017453292 converts degrees to radians, so the body yaw is in radians.
        float body = Mth.m_14179_(partial, player.f_20884_, player.f_20883_) * 0.017453292F;
        double sin = Mth.m_14031_(body);
        double cos = Mth.m_14089_(body);

        return new Vec3(
                Mth.m_14139_(partial, player.f_19854_, player.m_20185_()) - cos * 0.35 * side - sin * 1.6,
                Mth.m_14139_(partial, player.f_19855_, player.m_20186_()) + player.m_20192_() + 0.4,
                Mth.m_14139_(partial, player.f_19856_, player.m_20189_()) - sin * 0.35 * side + cos * 1.6);
    }
}
