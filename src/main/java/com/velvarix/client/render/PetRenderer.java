package com.velvarix.client.render;

import com.velvarix.VelvaRixConfig;
import com.velvarix.client.ClientAppearances;
import com.velvarix.cosmetic.Appearance;
import com.velvarix.cosmetic.PetType;
import com.velvarix.entity.ShipEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-only pet rendering for following pets, previews and item icons. All state lives in static
 * fields and is touched only from render callbacks.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class PetRenderer {

    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");

    /** How far above the player's feet the previewed pet hovers. */
    private static final double PREVIEW_LIFT = 0.25;
    /** Inner and outer radius of the ring a pet picks its wander spots from. */
    private static final double ROAM_NEAR = 1.3;
    private static final double ROAM_FAR = 3.2;

    /**
     * Per-owner state for a following pet: a smoothed position, a facing, its own
     * wander target and whatever antic it is in the middle of.
     */
    private static final class Trail {
        double x, y, z;
        float yaw;
        boolean placed;
        /** Per-pet phase, so a pair never bobs or waddles in lockstep. */
        final float phase = (float) (Math.random() * 100.0);
        /** Where it is nosing about, re-picked every few seconds. */
        double wantX, wantZ;
        float restSeconds;
        boolean wandering;
        /** Something it is doing right now, and how far through it in seconds. */
        Antic antic = Antic.NONE;
        float anticSeconds;
        /** Distance walked, feeding the leg gait. Stops with it, so a still pet is still. */
        float stride;
        /** Downward speed while dropping; the landing speed sets the squash. */
        double fall;
        float squash;
        /** Wall clock of the last step, so movement follows time rather than frame rate. */
        long lastNanos;
        /** The last frame this trail was stepped on, so it is not stepped twice. */
        long frame = -1;
        /** Which pet was last shown, so a change snaps into place rather than gliding. */
        PetType shown;
        /** Seconds the owner has stood still, and where they were on the last step. */
        float ownerStill;
        double ownerX, ownerZ;
        boolean resting;
    }

    private enum Antic {
        /**
         * Each antic's length is in seconds. NONE has zero length and is never stepped.
         */
        NONE(0f), HOP(0.9f), SPIN(1.1f), TUMBLE(1.0f), LOOK(2.2f);
        final float seconds;
        Antic(float seconds) { this.seconds = seconds; }
    }

    /** Each pet's trail, keyed by owner; rebuilt freely since it only drives the drawing. */
    private static final Map<UUID, Trail> TRAILS = new HashMap<>();

    /** The pet being previewed, drawn beside rendered players by {@link #onRenderPlayer}. */
    public static PetType previewPet;
    /** Whether the preview is shown; a separate switch from {@link #previewPet}. */
    public static boolean previewing;

    /** A render-frame counter, advanced at the start of each render tick. */
    private static long frame;

    private static final double VIEW_RANGE = 64.0;
    private static final int GROUND_REACH = 24;
    private static final double GRAVITY = 30.0, TERMINAL = 22.0;
    private static final double CHASE_SPEED = 5.6;
    private static final double AMBLE_SPEED = 1.55;
    private static final double LEASH = 6.0;
    private static final double SUMMON_BEHIND = 0.95;
    private static final double SUMMON_BESIDE = 0.55;
    private static final double SUMMON_DROP = 0.55;

    private PetRenderer() {}

    /**
     * Clears all trails, so every pet is summoned afresh the next time it is seen.
     */
    public static void clear() {
        TRAILS.clear();
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // The frame counter advances once per render tick. step() and the ship cache use it to
        // tell frames apart.
        if (event.phase == TickEvent.Phase.START) frame++;
    }

    /** Every pet in view, stepped and drawn once per frame, then flushed in one go. */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        Vec3 cam = event.getCamera().m_90583_();
        float partialTick = event.getPartialTick();
        var poseStack = event.getPoseStack();
        var buffers = mc.m_91269_().m_110104_();
        boolean drew = false;

        for (var player : mc.f_91073_.m_6907_()) {
            if (player.m_5833_() || player.m_20145_()) continue;
            Appearance look = ClientAppearances.get(player.m_20148_());
            if (look == null) continue;
            PetType pet = look.pet();
            if (pet == null) continue;
            // Owners more than 64 blocks from the camera (squared test) are neither stepped nor
            // drawn. Their trails then go stale and are re-summoned on return.
            if (player.m_20182_().m_82557_(cam) > VIEW_RANGE * VIEW_RANGE) continue;

            // A trail is created the first time an owner's pet is seen. Entries are only removed
            // by clear().
            Trail trail = TRAILS.computeIfAbsent(player.m_20148_(), u -> new Trail());
            step(player, trail, pet, partialTick);

            poseStack.m_85836_();
            // Airborne builds bob on the air; the rest hold still.
            double bob = pet.build().airborne
                    ? Math.sin((player.f_19797_ + partialTick + trail.phase) * 0.11) * 0.05 : 0.0;
            poseStack.m_85837_(trail.x - cam.f_82479_, trail.y + bob - cam.f_82480_, trail.z - cam.f_82481_);
            // Turn the model to the pet's facing.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - trail.yaw));
            // The antic pose is applied after the facing turn and before the squash, so hops and
            // spins happen in the pet's own frame.
            antic(poseStack, trail);
            if (trail.squash > 0.001F) {
                poseStack.m_85841_(1.0F + trail.squash * 0.22F, 1.0F - trail.squash * 0.34F,
                        1.0F + trail.squash * 0.22F);
            }
            // The owner's clock plus the pet's own phase, so two pets never nod in unison.
            float clock = player.f_19797_ + partialTick + trail.phase;
            // A pet with an aura carries its own light; the rest share the surroundings.
            int light = pet.aura() != PetType.Aura.NONE ? 15728880 : light(mc, trail);
            draw(pet, clock, trail.stride, poseStack, buffers, light);
            poseStack.m_85849_();
            aura(mc, pet, trail, player);
            drew = true;
        }
        // Flush what was laid down here before anything else draws this frame.
        if (drew) buffers.m_109911_();
    }

    /**
     * A puff of vanilla particles around a pet that has an aura. Skipped entirely on
     * low detail, and staggered between pets so only one frame in ten emits for each.
     */
    private static void aura(Minecraft mc, PetType pet, Trail trail, Player owner) {
        if (pet.aura() == PetType.Aura.NONE || mc.f_91073_ == null) return;
        if (VelvaRixConfig.lowDetail()) return;
        // Each pet emits on one frame in ten. Adding the owner's entity id offsets different pets'
        // frames.
        if ((frame + owner.m_19879_()) % 10 != 0) return;
        double x = trail.x + (Math.random() - 0.5) * 0.4;
        double y = trail.y + 0.3 + Math.random() * 0.4;
        double z = trail.z + (Math.random() - 0.5) * 0.4;
        switch (pet.aura()) {
            case GOLD -> mc.f_91073_.m_7106_(ParticleTypes.f_175828_, x, y, z, 0, 0.02, 0);
            case EMBER -> mc.f_91073_.m_7106_(ParticleTypes.f_175834_, x, y, z, 0, 0.01, 0);
            case PEARL -> mc.f_91073_.m_7106_(ParticleTypes.f_123810_, x, y, z, 0, 0.005, 0);
            case SPECTRAL -> mc.f_91073_.m_7106_(ParticleTypes.f_123746_, x, y, z, 0, 0.015, 0);
            case VOID -> mc.f_91073_.m_7106_(ParticleTypes.f_123789_, x, y, z, 0, 0.01, 0);
            case IRIDESCENT -> {
                // One of two tints, picked afresh for each puff.
                int hue = Math.random() < 0.5 ? 0x2FE0B0 : 0xFF66A8;
                mc.f_91073_.m_7106_(new DustParticleOptions(
                                new Vector3f(((hue >> 16) & 0xFF) / 255f, ((hue >> 8) & 0xFF) / 255f, (hue & 0xFF) / 255f),
                                0.45f),
                        x, y + 0.25, z, 0, -0.01, 0);
            }
            default -> { }
        }
    }

    private static int light(Minecraft mc, Trail trail) {
        if (mc.f_91073_ == null) return 15728880;
        // Light is sampled 0.1 above the pet's feet so a pet resting exactly on a block top takes
        // the light of the air above, not the block.
        return LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274561_(trail.x, trail.y + 0.1, trail.z));
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Post event) {
        if (!previewing || previewPet == null) return;
        Player player = event.getEntity();
        if (player.m_5833_() || player.m_20145_()) return;
        PetType pet = previewPet;
        drawPreview(player, pet, event, event.getPartialTick());
    }

    /** The previewed pet, hovering beside a rendered player. */
    private static void drawPreview(Player player, PetType pet, RenderPlayerEvent.Post event, float partialTick) {
        // Hover at one spot off the shoulder, turned with the player's body.
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - player.f_20883_));
        // The offset is taken after the body-yaw turn, so 0.62 to the side, 0.1 forward, and a
        // lift that scales with the build's hover all turn with the player.
        poseStack.m_85837_(0.62, PREVIEW_LIFT + pet.build().hover * 0.55, -0.1);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-28.0F));
        float clock = player.f_19797_ + partialTick;
        // The preview has no trail, so stride is faked from the clock to keep the legs moving.
        draw(pet, clock, clock * 0.3F, poseStack, event.getMultiBufferSource(), event.getPackedLight());
        poseStack.m_85849_();
    }

    /**
     * Move one pet toward where it wants to be, by however little time has passed.
     *
     * This runs in world space rather than riding the owner's model. Near, it ambles
     * between wander spots; far behind, it hurries after the owner.
     */
    private static void step(Player player, Trail trail, PetType pet, float partialTick) {
        // The trail is stepped at most once per frame. Without this, a second render of the same
        // owner in one frame would add the elapsed time twice.
        if (trail.frame == frame) return;
        // A skipped frame means it was out of sight; place it afresh rather than walk it in.
        if (trail.frame >= 0 && trail.frame != frame - 1) trail.placed = false;
        trail.frame = frame;
        // A different pet snaps into place rather than sliding over.
        if (trail.shown != pet) {
            trail.shown = pet;
            trail.placed = false;
        }
        long now = System.nanoTime();
        // dt is zero on the first step and is capped at 0.25 s. After a stall or a long pause, the
        // pet moves at most a quarter second's worth instead of leaping. For example, a 2 s hitch
        // is treated as 0.25 s.
        float dt = trail.lastNanos == 0 ? 0.0F : Mth.m_14036_((now - trail.lastNanos) / 1_000_000_000.0F, 0.0F, 0.25F);
        trail.lastNanos = now;

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());

        // Aboard a ship, it takes its place on the deck and stops there.
        if (player.m_20202_() instanceof ShipEntity ship) {
            ride(player, trail, pet, ship, px, pz, bodyYaw, partialTick);
            return;
        }

        // The target height is measured before any summon. In the branch below it is measured
        // again, because placement moves trail.x and trail.z and the ground under the new spot may
        // differ.
        double wantY = restingY(player, trail, pet, py);
        if (!trail.placed) {
            double rad = Math.toRadians(bodyYaw);
            // This puts the summon spot 0.95 behind and 0.55 to the side of the owner's body
            // facing. At yaw 0 that is (px + 0.55, pz + 0.95).
            trail.x = px - Math.sin(rad) * SUMMON_BEHIND + Math.cos(rad) * SUMMON_BESIDE;
            trail.z = pz + Math.cos(rad) * SUMMON_BEHIND + Math.sin(rad) * SUMMON_BESIDE;
            trail.placed = true;
            trail.wantX = trail.x;
            trail.wantZ = trail.z;
            // Drop in from a little overhead.
            trail.y = restingY(player, trail, pet, py) + SUMMON_DROP;
            trail.fall = 0.0;
            trail.yaw = bodyYaw;
            roam(player, trail, pet, px, pz);
            return;
        }
        // Snap across a teleport rather than slide home through a wall.
        double dx = px - trail.x, dz = pz - trail.z;
        // 400 is 20 blocks squared. A horizontal jump of more than 20 blocks, or a height gap of
        // more than 10, counts as a teleport, and the pet is snapped onto the owner.
        if (dx * dx + dz * dz > 400.0 || Math.abs(trail.y - py) > 10.0) {
            trail.x = trail.wantX = px;
            trail.z = trail.wantZ = pz;
            trail.y = wantY;
            trail.fall = 0.0;
            roam(player, trail, pet, px, pz);
            return;
        }

        // Has the owner come to rest? After a while close by, the pet settles too.
        double owned = (px - trail.ownerX) * (px - trail.ownerX) + (pz - trail.ownerZ) * (pz - trail.ownerZ);
        trail.ownerX = px;
        trail.ownerZ = pz;
        trail.ownerStill = owned > 0.0004 ? 0.0F : trail.ownerStill + dt;
        // The pet rests only after the owner has been still for more than 6 s and the pet is
        // within 3 blocks (9 squared) of them.
        trail.resting = trail.ownerStill > 6.0F && dx * dx + dz * dz < 9.0;
        // Once more than 6 blocks away (36 squared), the pet chases. This branch clears any antic,
        // wander or rest so it leaves at once.
        boolean catchUp = dx * dx + dz * dz > LEASH * LEASH;

        // Too far behind, it drops everything and heads for the owner.
        if (catchUp) {
            trail.antic = Antic.NONE;
            trail.wandering = false;
            trail.restSeconds = 0.0F;
            trail.wantX = px;
            trail.wantZ = pz;
            trail.resting = false;
        } else if (trail.resting) {
            // Sat by them awhile, it stops moving, and from time to time looks up.
            trail.wantX = trail.x;
            trail.wantZ = trail.z;
            trail.restSeconds -= dt;
            if (trail.restSeconds <= 0.0F) {
                trail.restSeconds = 3.0F + (float) Math.random() * 5.0F;
                if (trail.antic == Antic.NONE && Math.random() < 0.5) {
                    trail.antic = Antic.LOOK;
                    trail.anticSeconds = 0.0F;
                }
            }
        } else {
            trail.restSeconds -= dt;
            if (!trail.wandering || trail.restSeconds <= 0.0F) {
                roam(player, trail, pet, px, pz);
            }
        }
        // While an antic plays, horizontal movement stops, so a hop or spin stays in place.
        boolean small = trail.antic != Antic.NONE;
        if (small) {
            trail.anticSeconds += dt;
            if (trail.anticSeconds >= trail.antic.seconds) {
                trail.antic = Antic.NONE;
                trail.anticSeconds = 0.0F;
            }
        }

        // Close the gap. Near, it ambles; far, it hurries — and a pet chasing a moving
        // owner is faster still, or it could never overtake them at all.
        double speed = catchUp ? Math.max(CHASE_SPEED, ownerSpeed(player) * 1.4) : AMBLE_SPEED;
        double gx = trail.wantX - trail.x;
        double gz = trail.wantZ - trail.z;
        double distance = Math.sqrt(gx * gx + gz * gz);
        // A chaser stops a little short of its owner; a roamer closes nearly onto its spot.
        double stop = catchUp ? 1.3 : 0.35;
        double travelled = 0.0;
        if (!small && distance > stop) {
            // The step never passes the stop distance. It also slows as the pet nears: within 0.65
            // blocks the speed factor 0.35 + distance falls below 1, so the pet eases in rather
            // than halting abruptly.
            double step = Math.min(distance - stop, speed * dt * Math.min(1.0, 0.35 + distance));
            travelled = step;
            trail.x += gx / distance * step;
            trail.z += gz / distance * step;
        }
        // Fall, or settle to the surface.
        settle(player, trail, pet, py, dt);
        if (trail.squash > 0) {
            // The squash decays exponentially at a rate of about 7 per second and is zeroed below
            // 0.002, so the scale goes exactly back to 1.
            trail.squash -= trail.squash * (float) Math.min(1.0, dt * 7.0);
            if (trail.squash < 0.002F) trail.squash = 0;
        }
        // stride only grows with actual travel. This keeps the legs still while the pet stands,
        // and the gait follows ground covered rather than time.
        trail.stride += (float) travelled * 5.0F;

        // Turn toward the way it is walking; standing, it turns with the owner's body.
        float want = travelled > 0.004 ? (float) Math.toDegrees(Math.atan2(-gx, gz)) : bodyYaw;
        // The turn blends toward the target at up to 7 per second of dt, taking the short way
        // round.
        trail.yaw = Mth.m_14189_(Math.min(1.0F, dt * 7.0F), trail.yaw, want);
    }

    /** Aboard a ship, the pet sits on the deck beside or behind its owner. */
    private static void ride(Player player, Trail trail, PetType pet,
                             ShipEntity ship, double px, double pz, float bodyYaw, float partialTick) {
        // The ship's yaw is interpolated and converted to radians; 0.017453292 is pi/180.
        float shipYaw = Mth.m_14189_(partialTick, ship.f_19859_, ship.m_146908_()) * 0.017453292F;
        double sideX = Mth.m_14089_(shipYaw), sideZ = Mth.m_14031_(shipYaw);
        double backX = Mth.m_14031_(shipYaw), backZ = -Mth.m_14089_(shipYaw);
        // On a rowboat straight behind; on a larger ship off to the side as well.
        double side = ship.rowboat() ? 0.0 : 0.55;
        double back = ship.rowboat() ? 0.55 : 0.35;
        trail.x = trail.wantX = px + sideX * side + backX * back;
        trail.z = trail.wantZ = pz + sideZ * side + backZ * back;
        // The ship's deck plus the build's own hover.
        double deck = Mth.m_14139_(partialTick, ship.f_19855_, ship.m_20186_()) + ShipEntity.deckTop(ship.hull());
        trail.y = deck + pet.build().hover * (pet.build().airborne ? 1.0 : 0.3);
        trail.fall = 0.0;
        trail.placed = true;
        trail.antic = Antic.NONE;
        trail.wandering = false;
        // resting is set while aboard, and ownerX/Z are updated, so stepping off does not read as
        // a sudden owner move.
        trail.resting = true;
        trail.ownerX = px;
        trail.ownerZ = pz;
        trail.yaw = Mth.m_14189_(0.2F, trail.yaw, bodyYaw);
    }

    /** The height it wants to rest at, measured from the ground under where it is. */
    private static double restingY(Player player, Trail trail, PetType pet, double py) {
        // The ground scan starts from the higher of the owner and the pet. A pet below a ledge the
        // owner stands on still finds that ledge.
        double ground = groundUnder(player, trail.x, trail.z, Math.max(py, trail.y));
        float hover = pet.build().hover;
        if (pet.build().airborne) {
            // Flyers keep level with the owner, but never sink close to the ground.
            return Math.max(ownerBase(player, py) + hover, ground + hover * 0.6);
        }
        if (inWater(player, trail.x, trail.z, ground)) {
            // In water it floats a little low and bobs gently.
            return ground - 0.32 + hover + Math.sin(System.nanoTime() / 4.0e8 + trail.phase) * 0.04;
        }
        return ground + hover;
    }

    /**
     * The height the owner stands at. While they are in the air, the floor under them
     * is used instead if it is close below.
     */
    private static double ownerBase(Player player, double py) {
        // The owner's own height is used while they are on the ground, in water or riding
        // something. The member names are used as they stand.
        if (player.m_20096_() || player.m_20069_() || player.m_20159_()) return py;
        double floor = groundUnder(player, player.m_20185_(), player.m_20189_(), py + 0.5);
        // When the owner is airborne within 1.6 blocks of the floor, the floor is used, so a jump
        // does not lift a flyer. Higher than that, their actual height is used.
        return py - floor < 1.6 ? Math.min(py, floor) : py;
    }

    private static boolean inWater(Player player, double x, double z, double surface) {
        // The point tested sits 0.05 below the given surface height, so a fluid surface returned
        // by the ground scan counts as water.
        BlockPos at = new BlockPos(Mth.m_14107_(x), Mth.m_14107_(surface - 0.05), Mth.m_14107_(z));
        return !player.m_9236_().m_6425_(at).m_76178_();
    }

    /** Pick where to wander next and how long until the next pick, maybe with an antic. */
    private static void roam(Player player, Trail trail, PetType pet, double px, double pz) {
        trail.wandering = true;
        // Stays where it is if no walkable spot turns up.
        double wantX = trail.x, wantZ = trail.z;
        // Up to eight random spots in a ring around the owner; the first walkable one wins.
        for (int tries = 0; tries < 8; tries++) {
            double angle = Math.random() * Math.PI * 2.0;
            double distance = ROAM_NEAR + Math.random() * (ROAM_FAR - ROAM_NEAR);
            double tx = px + Math.cos(angle) * distance;
            double tz = pz + Math.sin(angle) * distance;
            if (walkable(player, trail, pet, tx, tz)) {
                wantX = tx;
                wantZ = tz;
                break;
            }
        }
        trail.wantX = wantX;
        trail.wantZ = wantZ;
        // The next pick comes after 2 to 6.5 seconds.
        trail.restSeconds = 2.0F + (float) Math.random() * 4.5F;
        // Most of the time just pottering; sometimes it has a moment of its own.
        double roll = Math.random();
        // The rolls give HOP 16%, SPIN 12%, TUMBLE 8% and LOOK 16%. The remaining 48% gives no
        // antic.
        trail.antic = roll < 0.16 ? Antic.HOP : roll < 0.28 ? Antic.SPIN
                : roll < 0.36 ? Antic.TUMBLE : roll < 0.52 ? Antic.LOOK : Antic.NONE;
        trail.anticSeconds = 0.0F;
    }

    /**
     * Whether a walker can get from where it is to that spot: no big step on the way,
     * and no water unless it swims.
     */
    private static boolean walkable(Player player, Trail trail, PetType pet, double x, double z) {
        // Flyers can go anywhere.
        if (pet.build().airborne) return true;
        // Both columns are scanned from one block above the pet, so a target more than about a
        // block above it is not seen as reachable ground.
        double here = groundUnder(player, trail.x, trail.z, trail.y + 1.0);
        double there = groundUnder(player, x, z, trail.y + 1.0);
        // A step up or down is a walk; more than that is a cliff.
        if (Math.abs(there - here) > 1.25) return false;
        if (!pet.build().swims && inWater(player, x, z, there)) return false;
        // And the step's middle too.
        double mx = (trail.x + x) / 2.0, mz = (trail.z + z) / 2.0;
        double middle = groundUnder(player, mx, mz, trail.y + 1.0);
        return Math.abs(middle - here) <= 1.25
                && (pet.build().swims || !inWater(player, mx, mz, middle));
    }

    /**
     * Bring it to its resting height. Flyers glide there at a capped speed; walkers
     * step up smoothly but fall under gravity, and squash on landing.
     */
    private static void settle(Player player, Trail trail, PetType pet, double py, float dt) {
        double want = restingY(player, trail, pet, py);
        if (pet.build().airborne) {
            trail.fall = 0.0;
            double pull = want - trail.y;
            // The further off it is, the faster it may move.
            double dead = Math.max(0.0, Math.abs(pull) - 3.0);
            double cap = (2.8 + dead * 2.0) * dt;
            trail.y += Mth.m_14008_(pull * Math.min(1.0, dt * 2.6), -cap, cap);
            return;
        }
        // Walkers below or at their target rise smoothly and never fall upward. Only a pet above
        // the target accelerates down under 30 blocks/s² up to 22 blocks/s.
        if (trail.y <= want + 0.001) {
            trail.fall = 0.0;
            trail.y += (want - trail.y) * Math.min(1.0, dt * 9.0);
            return;
        }
        trail.fall = Math.min(TERMINAL, trail.fall + GRAVITY * dt);
        trail.y -= trail.fall * dt;
        if (trail.y <= want) {
            trail.y = want;
            // Squash by how hard it landed.
            trail.squash = Math.max(trail.squash, (float) Mth.m_14008_(trail.fall / 12.100000000000001, 0.0, 1.0));
            trail.fall = 0.0;
        }
    }

    private static List<ShipEntity> ships = List.of();
    private static long shipsFrame = -1;
    private static Player shipsFor;

    /** Side of the square an inventory pet is fitted into. */
    private static final float ICON_SIZE = 0.82F;

    /**
     * The highest ship part top at that column that is no more than a block above
     * {@code from}, or negative infinity. Nearby ships are looked up once per frame
     * and player.
     */
    private static double deckUnder(Player player, double x, double z, double from) {
        // The nearby ship list is cached per frame and per player. Ships within 24 blocks of the
        // owner's box are looked up once, however many columns are scanned that frame.
        if (shipsFrame != frame || shipsFor != player) {
            shipsFrame = frame;
            shipsFor = player;
            ships = player.m_9236_().m_45976_(ShipEntity.class, player.m_20191_().m_82400_(24.0));
        }
        double best = Double.NEGATIVE_INFINITY;
        for (ShipEntity ship : ships) {
            for (PartEntity<?> part : ship.getParts()) {
                AABB box = part.m_20191_();
                // The column test includes the box edges. Only part tops at most a block above
                // from count, so a deck overhead is not treated as ground.
                if (!(x < box.f_82288_) && !(x > box.f_82291_) && !(z < box.f_82290_) && !(z > box.f_82293_)
                        && box.f_82292_ <= from + 1.0 && box.f_82292_ > best) {
                    best = box.f_82292_;
                }
            }
        }
        return best;
    }

    /** The higher of the block ground and any ship deck under that column. */
    private static double groundUnder(Player player, double x, double z, double from) {
        double blocks = blockGround(player, x, z, from);
        double deck = deckUnder(player, x, z, from);
        return deck > blocks ? deck : blocks;
    }

    /**
     * Scans down from just above {@code from} for a collision top or a fluid surface;
     * falls back to {@code from} if nothing is found within reach.
     */
    private static double blockGround(Player player, double x, double z, double from) {
        Level level = player.m_9236_();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bx = Mth.m_14107_(x);
        int bz = Mth.m_14107_(z);
        // The scan runs from one block above from down through 25 blocks. If nothing is found, it
        // returns from, so the pet stays at its current height rather than dropping into the void.
        int top = Mth.m_14107_(from) + 1;
        int bottom = top - GROUND_REACH;
        for (int by = top; by >= bottom; by--) {
            cursor.m_122178_(bx, by, bz);
            BlockState state = level.m_8055_(cursor);
            // A fluid block counts only when no fluid lies directly above it. The ground is then
            // that block plus its fluid height. Below the surface, the scan keeps going down to
            // the floor.
            if (!state.m_60819_().m_76178_()) {
                // A fluid counts only at its surface, where nothing fluid sits above.
                cursor.m_122178_(bx, by + 1, bz);
                boolean surface = level.m_6425_(cursor).m_76178_();
                cursor.m_122178_(bx, by, bz);
                if (surface) {
                    return by + state.m_60819_().m_76155_(level, cursor);
                }
            } else {
                VoxelShape shape = state.m_60812_(level, cursor);
                // Blocks with an empty collision shape, such as air or grass, are passed through.
                if (!shape.m_83281_()) {
                    return by + shape.m_83297_(Direction.Axis.Y);
                }
            }
        }
        return from;
    }

    /** The owner's horizontal speed in blocks per second. */
    private static double ownerSpeed(Player player) {
        double vx = player.m_20184_().f_82479_;
        double vz = player.m_20184_().f_82481_;
        // Velocity is per tick; times 20 gives blocks per second.
        return Math.sqrt(vx * vx + vz * vz) * 20.0;
    }

    /** Applies the pose of the current antic, by how far through it the pet is. */
    private static void antic(PoseStack poseStack, Trail trail) {
        if (trail.antic == Antic.NONE) return;
        // t runs from 0 to 1 over the antic's length in Antic.seconds.
        float t = Mth.m_14036_(trail.anticSeconds / trail.antic.seconds, 0.0F, 1.0F);
        switch (trail.antic) {
            case HOP -> {
                // The bounce is two humps over the hop, since |sin(2πt)| peaks twice. It shrinks
                // by up to 45% toward the end.
                float bounce = Mth.m_14154_(Mth.m_14031_(t * 3.1415927F * 2.0F)) * (1.0F - t * 0.45F);
                poseStack.m_85837_(0.0, bounce * 0.3, 0.0);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-bounce * 14.0F));
            }
            case SPIN -> poseStack.m_252781_(Axis.f_252436_.m_252977_(t * 360.0F));
            case TUMBLE -> {
                poseStack.m_85837_(0.0, Mth.m_14031_(t * 3.1415927F) * 0.22, 0.0);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(t * 360.0F));
            }
            case LOOK -> {
                // Eases in and out over the first and last third.
                float ease = Mth.m_14031_(Mth.m_14036_(t * 3.0F, 0.0F, 1.0F) * 1.5707964F)
                        * Mth.m_14031_(Mth.m_14036_((1.0F - t) * 3.0F, 0.0F, 1.0F) * 1.5707964F);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-16.0F * ease));
                poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14031_(t * 3.1415927F * 2.0F) * 34.0F * ease));
            }
            default -> { }
        }
    }

    /**
     * The pet drawn as an item. In the inventory and item frames it is fitted to its
     * measured bounds; elsewhere it is scaled up and stood in the middle of the block.
     */
    public static void drawAsItem(PetType pet, ItemDisplayContext ctx, PoseStack stack, MultiBufferSource buffers,
                                  int light) {
        // The clock only drives the idle motion.
        float clock = Util.m_137550_() % 1_000_000L / 50.0F;
        stack.m_85836_();
        if (ctx == ItemDisplayContext.GUI || ctx == ItemDisplayContext.FIXED) {
            // Fit the longest side of what the model actually draws into the icon.
            float[] b = bounds(pet);
            // The largest measured side decides the scale; it is never less than 0.05, so a tiny
            // model cannot blow up. For example, a 0.41 span gives 0.82 / 0.41 = 2.0.
            float span = Math.max(b[3] - b[0], Math.max(b[4] - b[1], b[5] - b[2]));
            float fit = ICON_SIZE / Math.max(0.05F, span);
            stack.m_85837_(0.5, 0.5, 0.5);
            stack.m_85841_(fit, fit, fit);
            // This translation shifts the model's measured centre onto the block centre, 0.5, 0.5,
            // 0.5, after scaling.
            stack.m_252880_(-(b[0] + b[3]) / 2.0F, -(b[1] + b[4]) / 2.0F, -(b[2] + b[5]) / 2.0F);
        } else {
            stack.m_85837_(0.5, 0.12 + pet.build().hover * 0.2, 0.5);
            float scale = pet.build().rigged() ? 1.25f : 1.7f;
            stack.m_85841_(scale, scale, scale);
        }
        draw(pet, clock, 0.0f, stack, buffers, light);
        stack.m_85849_();
    }

    /** Measured extents of each pet's model, computed once. */
    private static final Map<PetType, float[]> BOUNDS = new HashMap<>();

    /** [xMin,yMin,zMin,xMax,yMax,zMax] of everything a pet draws at rest. */
    private static float[] bounds(PetType pet) {
        // Bounds are measured once per pet by drawing it at clock 0 into a vertex consumer that
        // only records positions. They are then reused for every icon.
        return BOUNDS.computeIfAbsent(pet, p -> {
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                    -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            VertexConsumer probe = new VertexConsumer() {
                @Override public VertexConsumer m_5483_(double x, double y, double z) {
                    box[0] = Math.min(box[0], (float) x); box[1] = Math.min(box[1], (float) y);
                    box[2] = Math.min(box[2], (float) z); box[3] = Math.max(box[3], (float) x);
                    box[4] = Math.max(box[4], (float) y); box[5] = Math.max(box[5], (float) z);
                    return this;
                }
                @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
                @Override public VertexConsumer m_7421_(float u, float v) { return this; }
                @Override public VertexConsumer m_7122_(int u, int v) { return this; }
                @Override public VertexConsumer m_7120_(int u, int v) { return this; }
                @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
                @Override public void m_5752_() {}
                @Override public void m_7404_(int r, int g, int b, int a) {}
                @Override public void m_141991_() {}
            };
            // Packed light 0xF000F0 is the same full-bright value as 15728880, and the buffer
            // source hands the probe back for every render type.
            try { draw(p, 0.0F, 0.0F, new PoseStack(), type -> probe, 0xF000F0); }
            catch (RuntimeException ignored) { box[3] = Float.NaN; box[0] = Float.NaN; }
            if (!(box[0] <= box[3])) return new float[]{-0.25F, 0.0F, -0.25F, 0.25F, 0.5F, 0.25F};
            return box;
        });
    }

    /** Draws the build for this pet; the pose stack is already placed by the caller. */
    private static void draw(PetType pet, float clock, float travel, PoseStack poseStack,
                             MultiBufferSource buffers, int packedLight) {
        // Rigged builds go through RigDraw with a fixed scale, 0.62 for DRAGON and 0.56 otherwise.
        // The box-drawn builds follow.
        if (pet.build().rigged()) {
            RigDraw.pet(Rig.get(pet.id()), clock, travel,
                    pet.build() == PetType.Build.DRAGON ? 0.62F : 0.56F, poseStack, buffers, packedLight);
            return;
        }
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(WHITE));
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        Matrix3f nrm = poseStack.m_85850_().m_252943_();

        int body = pet.primary();
        int marks = pet.accent();
        int dark = shade(body, 0.62F);
        int light = shade(body, 1.22F);
        int bright = shade(marks, 1.10F);
        int pupil = 0xFF101418;
        int shine = 0xFFF3F6F8;

        // A gentle breathing bob, and a swing that follows the distance walked.
        float bob = Mth.m_14031_(clock * (pet.build().airborne ? 0.22F : 0.16F)) * (pet.build().airborne ? 0.055F : 0.022F);
        float step = Mth.m_14031_(travel);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, bob, 0.0);
        // The matrices are re-read after the bob translation. The pair taken above still holds the
        // pose from before the push.
        mat = poseStack.m_85850_().m_252922_();
        nrm = poseStack.m_85850_().m_252943_();

        switch (pet.build()) {
            case BIRD -> {
                // Body, breast, pale belly, head, face, beak and lower beak.
                box(vc, mat, nrm, packedLight, -0.09F, 0.0F, -0.16F, 0.09F, 0.17F, 0.14F, body);
                box(vc, mat, nrm, packedLight, -0.085F, 0.13F, -0.15F, 0.085F, 0.18F, 0.13F, light);
                box(vc, mat, nrm, packedLight, -0.075F, 0.01F, -0.15F, 0.075F, 0.07F, 0.05F, shine);
                box(vc, mat, nrm, packedLight, -0.07F, 0.13F, -0.26F, 0.07F, 0.26F, -0.12F, body);
                box(vc, mat, nrm, packedLight, -0.055F, 0.135F, -0.255F, 0.055F, 0.185F, -0.13F, shine);
                box(vc, mat, nrm, packedLight, -0.028F, 0.185F, -0.34F, 0.028F, 0.215F, -0.25F, marks);
                box(vc, mat, nrm, packedLight, -0.024F, 0.163F, -0.31F, 0.024F, 0.185F, -0.25F, shade(marks, 0.75F));
                // wings flapping
                float beat = Mth.m_14031_(clock * 0.55F) * 26.0F;
                wing(vc, poseStack, packedLight, -0.09F, 0.13F, beat, body, dark);
                wing(vc, poseStack, packedLight, 0.09F, 0.13F, -beat, body, dark);
                // tail fanned behind
                for (int i = -1; i <= 1; i++) {
                    float fan = i * 0.035F;
                    box(vc, mat, nrm, packedLight, fan - 0.026F, 0.03F + Math.abs(i) * 0.012F, 0.12F,
                            fan + 0.026F, 0.085F + Math.abs(i) * 0.012F, 0.24F, i == 0 ? shine : light);
                }
                box(vc, mat, nrm, packedLight, -0.06F, 0.045F, 0.22F, 0.06F, 0.08F, 0.25F, dark);
                // legs and feet
                box(vc, mat, nrm, packedLight, -0.045F, -0.03F, 0.0F, -0.015F, 0.02F, 0.03F, marks);
                box(vc, mat, nrm, packedLight, 0.015F, -0.03F, 0.0F, 0.045F, 0.02F, 0.03F, marks);
                box(vc, mat, nrm, packedLight, -0.05F, -0.032F, -0.025F, -0.012F, -0.02F, 0.0F, shade(marks, 0.8F));
                box(vc, mat, nrm, packedLight, 0.012F, -0.032F, -0.025F, 0.05F, -0.02F, 0.0F, shade(marks, 0.8F));
                // crest
                box(vc, mat, nrm, packedLight, -0.02F, 0.255F, -0.22F, 0.02F, 0.3F, -0.16F, dark);
                box(vc, mat, nrm, packedLight, -0.015F, 0.29F, -0.2F, 0.015F, 0.32F, -0.17F, light);
                // cheeks
                box(vc, mat, nrm, packedLight, -0.073F, 0.165F, -0.235F, -0.06F, 0.19F, -0.205F, 0xFFF0A8A0);
                box(vc, mat, nrm, packedLight, 0.06F, 0.165F, -0.235F, 0.073F, 0.19F, -0.205F, 0xFFF0A8A0);
                // breast speckles
                for (int i = 0; i < 4; i++) {
                    float sx = -0.05F + i * 0.03F;
                    box(vc, mat, nrm, packedLight, sx, 0.08F + (i % 2) * 0.025F, -0.162F, sx + 0.014F,
                            0.094F + (i % 2) * 0.025F, -0.154F, dark);
                }
                eyes(vc, mat, nrm, packedLight, 0.075F, 0.21F, -0.245F, pupil);
            }
            case CRAB -> {
                // A broad armored body, two pincer claws raised, scuttling low legs.
                box(vc, mat, nrm, packedLight, -0.17F, 0.0F, -0.12F, 0.17F, 0.13F, 0.12F, body); // shell
                box(vc, mat, nrm, packedLight, -0.14F, 0.11F, -0.10F, 0.14F, 0.155F, 0.10F, light); // back ridge
                box(vc, mat, nrm, packedLight, -0.115F, 0.15F, -0.075F, 0.115F, 0.175F, 0.07F, marks); // mottling
                box(vc, mat, nrm, packedLight, -0.175F, 0.02F, -0.06F, -0.155F, 0.10F, 0.06F, dark);
                box(vc, mat, nrm, packedLight, 0.155F, 0.02F, -0.06F, 0.175F, 0.10F, 0.06F, dark);
                // claws out at the corners: an arm, then a fat pinch
                float snap = 0.012F + Mth.m_14154_(step) * 0.026F;
                for (int side = -1; side <= 1; side += 2) {
                    float ax = side < 0 ? -0.26F : 0.15F;
                    box(vc, mat, nrm, packedLight, side < 0 ? -0.20F : 0.155F, 0.045F, -0.05F, side < 0 ? -0.155F : 0.20F, 0.085F, -0.01F, dark);
                    box(vc, mat, nrm, packedLight, ax, 0.035F, -0.17F, ax + 0.11F, 0.075F, -0.04F, body); // claw arm
                    box(vc, mat, nrm, packedLight, ax + 0.015F, 0.075F + snap, -0.16F, ax + 0.10F, 0.105F + snap, -0.07F, light); // upper pincer
                }
                // legs, three a side
                for (int i = 0; i < 3; i++) {
                    float lz = -0.06F + i * 0.07F;
                    float k = Mth.m_14031_(travel * 1.6F + i) * 0.015F;
                    box(vc, mat, nrm, packedLight, -0.22F, 0.0F + k, lz, -0.16F, 0.05F + k, lz + 0.03F, dark);
                    box(vc, mat, nrm, packedLight, 0.16F, 0.0F - k, lz, 0.22F, 0.05F - k, lz + 0.03F, dark);
                    box(vc, mat, nrm, packedLight, -0.25F, -0.02F + k, lz, -0.21F, 0.02F + k, lz + 0.03F, body);
                    box(vc, mat, nrm, packedLight, 0.21F, -0.02F - k, lz, 0.25F, 0.02F - k, lz + 0.03F, body);
                }
                // eye stalks with the eyes on top
                box(vc, mat, nrm, packedLight, -0.075F, 0.13F, -0.10F, -0.045F, 0.20F, -0.07F, dark);
                box(vc, mat, nrm, packedLight, 0.045F, 0.13F, -0.10F, 0.075F, 0.20F, -0.07F, dark);
                eyes(vc, mat, nrm, packedLight, 0.060F, 0.215F, -0.085F, pupil);
                box(vc, mat, nrm, packedLight, -0.045F, 0.03F, -0.13F, 0.045F, 0.06F, -0.11F, dark); // mouth cleft
                for (int i = -1; i <= 1; i++) {
                    box(vc, mat, nrm, packedLight, i * 0.07F - 0.018F, 0.172F, -0.02F + Math.abs(i) * 0.02F, i * 0.07F + 0.018F, 0.188F, 0.016F + Math.abs(i) * 0.02F, shade(marks, 1.15F));
                } // shell stripes
                box(vc, mat, nrm, packedLight, -0.172F, 0.095F, 0.10F, 0.172F, 0.115F, 0.125F, dark); // shell rims
                box(vc, mat, nrm, packedLight, -0.172F, 0.095F, -0.125F, 0.172F, 0.115F, -0.10F, dark);
            }
            case OTTER, CAT -> {
                boolean cat = pet.build() == PetType.Build.CAT;
                // body, back, belly, head, muzzle and nose tip
                box(vc, mat, nrm, packedLight, -0.1F, 0.08F, -0.16F, 0.1F, 0.26F, 0.18F, body);
                box(vc, mat, nrm, packedLight, -0.09F, 0.22F, -0.16F, 0.09F, 0.265F, 0.16F, light);
                box(vc, mat, nrm, packedLight, -0.075F, 0.075F, -0.15F, 0.075F, 0.14F, 0.06F, bright);
                box(vc, mat, nrm, packedLight, -0.09F, 0.22F, -0.3F, 0.09F, 0.38F, -0.14F, body);
                box(vc, mat, nrm, packedLight, -0.055F, 0.235F, -0.335F, 0.055F, 0.305F, -0.29F, bright);
                box(vc, mat, nrm, packedLight, -0.022F, 0.285F, -0.345F, 0.022F, 0.315F, -0.315F, dark);
                if (cat) {
                    // pointed ears and back stripes
                    box(vc, mat, nrm, packedLight, -0.085F, 0.38F, -0.26F, -0.025F, 0.45F, -0.2F, body);
                    box(vc, mat, nrm, packedLight, 0.025F, 0.38F, -0.26F, 0.085F, 0.45F, -0.2F, body);
                    box(vc, mat, nrm, packedLight, -0.072F, 0.385F, -0.262F, -0.038F, 0.435F, -0.24F, marks);
                    box(vc, mat, nrm, packedLight, 0.038F, 0.385F, -0.262F, 0.072F, 0.435F, -0.24F, marks);
                    for (int i = 0; i < 3; i++) {
                        float sz = -0.1F + i * 0.09F;
                        box(vc, mat, nrm, packedLight, -0.055F, 0.262F, sz, 0.055F, 0.272F, sz + 0.035F, dark);
                    }
                } else {
                    // round ears and a pale chin
                    box(vc, mat, nrm, packedLight, -0.095F, 0.355F, -0.25F, -0.03F, 0.405F, -0.185F, dark);
                    box(vc, mat, nrm, packedLight, 0.03F, 0.355F, -0.25F, 0.095F, 0.405F, -0.185F, dark);
                    box(vc, mat, nrm, packedLight, -0.07F, 0.24F, -0.34F, 0.07F, 0.29F, -0.32F, bright);
                }
                // legs lifting in turn as it walks
                for (int i = 0; i < 2; i++) {
                    float lz = -0.1F + i * 0.22F;
                    float lift = Mth.m_14031_(travel * 2.0F + i * 3.1F) * 0.03F;
                    // Each pair of legs lifts one side at a time: the positive half of the sine
                    // raises the left, the negative half the right.
                    float left = Math.max(0.0F, lift);
                    float right = Math.max(0.0F, -lift);
                    box(vc, mat, nrm, packedLight, -0.09F, left, lz, -0.03F, 0.1F, lz + 0.06F, dark);
                    box(vc, mat, nrm, packedLight, 0.03F, right, lz, 0.09F, 0.1F, lz + 0.06F, dark);
                    box(vc, mat, nrm, packedLight, -0.092F, left, lz - 0.005F, -0.028F, left + 0.022F, lz + 0.065F, bright);
                    box(vc, mat, nrm, packedLight, 0.028F, right, lz - 0.005F, 0.092F, right + 0.022F, lz + 0.065F, bright);
                }
                tail(vc, poseStack, packedLight, step * (cat ? 22.0F : 12.0F), cat ? 0.3F : 0.24F, body, marks);
                // whiskers
                box(vc, mat, nrm, packedLight, -0.13F, 0.282F, -0.335F, -0.055F, 0.288F, -0.33F, shine);
                box(vc, mat, nrm, packedLight, 0.055F, 0.282F, -0.335F, 0.13F, 0.288F, -0.33F, shine);
                box(vc, mat, nrm, packedLight, -0.12F, 0.296F, -0.33F, -0.055F, 0.301F, -0.325F, shine);
                box(vc, mat, nrm, packedLight, 0.055F, 0.296F, -0.33F, 0.12F, 0.301F, -0.325F, shine);
                box(vc, mat, nrm, packedLight, -0.014F, 0.3F, -0.348F, 0.014F, 0.318F, -0.342F, 0xFFE89AA0); // nose
                // flank stripes
                for (int i = 0; i < 3; i++) {
                    float fz = -0.08F + i * 0.08F;
                    box(vc, mat, nrm, packedLight, -0.102F, 0.17F, fz, -0.098F, 0.235F, fz + 0.03F, dark);
                    box(vc, mat, nrm, packedLight, 0.098F, 0.17F, fz, 0.102F, 0.235F, fz + 0.03F, dark);
                }
                eyes(vc, mat, nrm, packedLight, 0.055F, 0.325F, -0.295F, pupil);
            }
            case TURTLE -> {
                // plastron, shell rim, shell and its crown
                box(vc, mat, nrm, packedLight, -0.16F, 0.02F, -0.16F, 0.16F, 0.12F, 0.16F, bright);
                box(vc, mat, nrm, packedLight, -0.19F, 0.09F, -0.19F, 0.19F, 0.145F, 0.19F, dark);
                box(vc, mat, nrm, packedLight, -0.175F, 0.12F, -0.175F, 0.175F, 0.21F, 0.175F, body);
                box(vc, mat, nrm, packedLight, -0.1F, 0.205F, -0.1F, 0.1F, 0.235F, 0.1F, light);
                for (int i = -1; i <= 1; i += 2) {
                    for (int k = -1; k <= 1; k += 2) {
                        box(vc, mat, nrm, packedLight, i * 0.13F - 0.035F, 0.2F, k * 0.13F - 0.035F,
                                i * 0.13F + 0.035F, 0.222F, k * 0.13F + 0.035F, marks);
                    }
                }
                // neck, head and mouth
                box(vc, mat, nrm, packedLight, -0.05F, 0.075F, -0.24F, 0.05F, 0.135F, -0.16F, marks);
                box(vc, mat, nrm, packedLight, -0.065F, 0.07F, -0.3F, 0.065F, 0.155F, -0.22F, marks);
                box(vc, mat, nrm, packedLight, -0.035F, 0.085F, -0.315F, 0.035F, 0.115F, -0.29F, bright);
                // paddling flippers
                for (int i = 0; i < 2; i++) {
                    float fz = -0.12F + i * 0.2F;
                    float paddle = Mth.m_14031_(clock * 0.35F + i * 2.0F) * 0.025F;
                    box(vc, mat, nrm, packedLight, -0.24F, 0.02F + paddle, fz, -0.15F, 0.075F + paddle, fz + 0.08F, marks);
                    box(vc, mat, nrm, packedLight, 0.15F, 0.02F - paddle, fz, 0.24F, 0.075F - paddle, fz + 0.08F, marks);
                }
                box(vc, mat, nrm, packedLight, -0.025F, 0.075F, 0.17F, 0.025F, 0.115F, 0.24F, marks); // tail
                // shell plates
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3.0;
                    float cx = (float) Math.cos(ang) * 0.115F;
                    float cz = (float) Math.sin(ang) * 0.115F;
                    box(vc, mat, nrm, packedLight, cx - 0.032F, 0.212F, cz - 0.032F, cx + 0.032F, 0.226F, cz + 0.032F,
                            i % 2 == 0 ? light : shade(body, 0.9F));
                }
                // rim studs
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4.0;
                    float cx = (float) Math.cos(ang) * 0.19F;
                    float cz = (float) Math.sin(ang) * 0.19F;
                    box(vc, mat, nrm, packedLight, cx - 0.012F, 0.13F, cz - 0.012F, cx + 0.012F, 0.15F, cz + 0.012F, dark);
                }
                box(vc, mat, nrm, packedLight, -0.03F, 0.088F, -0.318F, 0.03F, 0.094F, -0.312F, dark);
                eyes(vc, mat, nrm, packedLight, 0.042F, 0.125F, -0.295F, pupil);
            }
            case PUFFER -> {
                // a round body that swells and shrinks, ringed with spines
                float puff = 1.0F + Mth.m_14154_(Mth.m_14031_(clock * 0.14F)) * 0.3F;
                float pr = 0.15F * puff;
                box(vc, mat, nrm, packedLight, -pr, -pr + 0.16F, -pr, pr, pr + 0.16F, pr, body);
                box(vc, mat, nrm, packedLight, -pr * 0.8F, -pr + 0.16F, -pr * 0.8F, pr * 0.8F, -pr * 0.55F + 0.16F, pr * 0.8F, bright); // pale belly
                float r2 = pr + 0.055F;
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4.0;
                    float sx = (float) Math.cos(ang), sz = (float) Math.sin(ang);
                    // The min and max of the inner and outer points keep each spine box well
                    // ordered whatever the angle's sign.
                    box(vc, mat, nrm, packedLight, Math.min(sx * pr, sx * r2) - 0.016F, 0.145F, Math.min(sz * pr, sz * r2) - 0.016F,
                            Math.max(sx * pr, sx * r2) + 0.016F, 0.178F, Math.max(sz * pr, sz * r2) + 0.016F, marks);
                }
                // top and bottom spines
                box(vc, mat, nrm, packedLight, -0.018F, pr + 0.16F, -0.018F, 0.018F, r2 + 0.16F, 0.018F, marks);
                box(vc, mat, nrm, packedLight, -0.018F, -r2 + 0.16F, -0.018F, 0.018F, -pr + 0.16F, 0.018F, marks);
                // side fins
                float fl = Mth.m_14031_(clock * 0.9F) * 0.02F;
                box(vc, mat, nrm, packedLight, -pr - 0.06F, 0.15F + fl, -0.02F, -pr, 0.19F + fl, 0.05F, bright);
                box(vc, mat, nrm, packedLight, pr, 0.15F - fl, -0.02F, pr + 0.06F, 0.19F - fl, 0.05F, bright);
                tail(vc, poseStack, packedLight, step * 30.0F, 0.16F, marks, marks);
                box(vc, mat, nrm, packedLight, -0.03F, 0.135F, -pr - 0.012F, 0.03F, 0.165F, -pr + 0.01F, dark); // mouth
                // spots on top
                for (int i = 0; i < 6; i++) {
                    double ang = i * Math.PI / 3.0 + 0.4;
                    float sx = (float) Math.cos(ang) * pr * 0.55F;
                    float sz = (float) Math.sin(ang) * pr * 0.55F;
                    box(vc, mat, nrm, packedLight, sx - 0.016F, pr + 0.155F, sz - 0.016F, sx + 0.016F, pr + 0.166F, sz + 0.016F, dark);
                }
                eyes(vc, mat, nrm, packedLight, 0.062F, 0.195F, -pr + 0.004F, pupil);
            }
            case AXOLOTL -> {
                // A bean-shaped body with frilly external gills and a stripe.
                box(vc, mat, nrm, packedLight, -0.07F, 0.10F, -0.14F, 0.07F, 0.21F, 0.20F, body);
                box(vc, mat, nrm, packedLight, -0.06F, 0.095F, -0.13F, 0.06F, 0.135F, 0.18F, bright); // paler belly
                box(vc, mat, nrm, packedLight, -0.08F, 0.11F, -0.26F, 0.08F, 0.23F, -0.12F, body); // head
                box(vc, mat, nrm, packedLight, -0.012F, 0.205F, -0.08F, 0.012F, 0.235F, 0.19F, marks); // stripe
                // three frilly gills each side
                for (int i = 0; i < 3; i++) {
                    float wv = Mth.m_14031_(clock * 0.45F + i) * 0.02F;
                    float gz = -0.24F + i * 0.045F;
                    box(vc, mat, nrm, packedLight, -0.16F, 0.160F + wv, gz, -0.08F, 0.200F + wv, gz + 0.03F, marks);
                    box(vc, mat, nrm, packedLight, 0.08F, 0.160F - wv, gz, 0.16F, 0.200F - wv, gz + 0.03F, marks);
                    box(vc, mat, nrm, packedLight, -0.185F, 0.165F + wv, gz, -0.155F, 0.195F + wv, gz + 0.03F, shine);
                    box(vc, mat, nrm, packedLight, 0.155F, 0.165F - wv, gz, 0.185F, 0.195F - wv, gz + 0.03F, shine);
                }
                // tiny legs and a broad tail
                for (int i = 0; i < 2; i++) {
                    float lz = -0.06F + i * 0.16F;
                    float k = Mth.m_14031_(travel * 1.8F + i * 2.2F) * 0.02F;
                    box(vc, mat, nrm, packedLight, -0.105F, 0.10F + k, lz, -0.06F, 0.13F + k, lz + 0.035F, bright);
                    box(vc, mat, nrm, packedLight, 0.06F, 0.10F - k, lz, 0.105F, 0.13F - k, lz + 0.035F, bright);
                }
                tail(vc, poseStack, packedLight, step * 34.0F, 0.20F, body, marks);
                box(vc, mat, nrm, packedLight, -0.045F, 0.135F, -0.268F, 0.045F, 0.155F, -0.255F, dark);
                box(vc, mat, nrm, packedLight, -0.03F, 0.140F, -0.270F, 0.03F, 0.146F, -0.262F, 0xFFE07A90); // smile
                // cheeks
                box(vc, mat, nrm, packedLight, -0.082F, 0.160F, -0.262F, -0.068F, 0.175F, -0.252F, 0xFFF5A8B8);
                box(vc, mat, nrm, packedLight, 0.068F, 0.160F, -0.262F, 0.082F, 0.175F, -0.252F, 0xFFF5A8B8);
                for (int i = 0; i < 4; i++) {
                    float lz = -0.05F + i * 0.06F; box(vc, mat, nrm, packedLight, -0.04F + (i % 2) * 0.05F, 0.208F, lz, -0.025F + (i % 2) * 0.05F, 0.214F, lz + 0.015F, shade(body, 0.80F));
                } // back spots
                eyes(vc, mat, nrm, packedLight, 0.055F, 0.195F, -0.255F, pupil);
            }
            case HUMMINGBIRD -> hummingbird(vc, buffers, poseStack, packedLight, clock, body, marks, pupil, shine);
            case OCTOPUS -> {
                // a domed mantle over eight arms
                box(vc, mat, nrm, packedLight, -0.13F, 0.10F, -0.13F, 0.13F, 0.34F, 0.13F, body); // mantle
                box(vc, mat, nrm, packedLight, -0.115F, 0.325F, -0.115F, 0.115F, 0.375F, 0.115F, light);
                box(vc, mat, nrm, packedLight, -0.085F, 0.360F, -0.085F, 0.085F, 0.395F, 0.085F, marks); // crown
                box(vc, mat, nrm, packedLight, -0.1F, 0.29F, -0.135F, 0.1F, 0.315F, -0.115F, dark); // brow
                for (int i = 0; i < 8; i++) { // eight arms with pale suckers
                    double ang = i * Math.PI / 4.0;
                    float wv = Mth.m_14031_(clock * 0.32F + i * 0.8F) * 0.05F;
                    float cx = (float) (Math.cos(ang) * 0.11F), cz = (float) (Math.sin(ang) * 0.11F);
                    float tx = (float) (Math.cos(ang) * 0.175F), tz = (float) (Math.sin(ang) * 0.175F);
                    box(vc, mat, nrm, packedLight, cx - 0.032F, 0.1F + wv - 0.1F, cz - 0.032F, cx + 0.032F, 0.12F + wv, cz + 0.032F, (i % 2 == 0) ? body : marks);
                    box(vc, mat, nrm, packedLight, tx - 0.022F, 0.055F + wv * 1.5F - 0.055F, tz - 0.022F, tx + 0.022F, 0.075F + wv * 1.5F, tz + 0.022F, (i % 2 == 0) ? dark : body);
                    box(vc, mat, nrm, packedLight, cx - 0.012F, 0.1F + wv - 0.085F, cz - 0.012F, cx + 0.012F, 0.105F + wv - 0.06F, cz + 0.012F, bright); // suckers
                }
                for (int i = 0; i < 8; i++) { // spots
                    double ang = i * Math.PI / 4.0 + 0.2;
                    float sx = (float) (Math.cos(ang) * 0.1F), sz = (float) (Math.sin(ang) * 0.1F);
                    box(vc, mat, nrm, packedLight, sx - 0.014F, 0.22F + (i % 3) * 0.03F, sz - 0.014F, sx + 0.014F, 0.232F + (i % 3) * 0.03F, sz + 0.014F, shade(body, 0.78F));
                }
                eyes(vc, mat, nrm, packedLight, 0.072F, 0.26F, -0.135F, pupil);
                // brows over the eyes
                box(vc, mat, nrm, packedLight, -0.098F, 0.288F, -0.142F, -0.046F, 0.296F, -0.136F, dark);
                box(vc, mat, nrm, packedLight, 0.046F, 0.288F, -0.142F, 0.098F, 0.296F, -0.136F, dark);
            }
            default -> { }
        }
        poseStack.m_85849_();
    }

    /** A pair of eyes either side of the centre line, each with a small glint. */
    private static void eyes(VertexConsumer vc, Matrix4f mat, Matrix3f nrm, int light, float dx, float y,
                             float z, int colour) {
        float r = 0.023F;
        box(vc, mat, nrm, light, -dx - r, y - r, z - 0.018F, -dx + r, y + r, z + 0.01F, colour);
        box(vc, mat, nrm, light, dx - r, y - r, z - 0.018F, dx + r, y + r, z + 0.01F, colour);
        float glint = 0.009F;
        float inset = 0.004F;
        box(vc, mat, nrm, light, -dx - r + inset, y + r - inset - glint, z - 0.024F, -dx - r + inset + glint,
                y + r - inset, z - 0.016F, 0xFFF3F6F8);
        box(vc, mat, nrm, light, dx + r - inset - glint, y + r - inset - glint, z - 0.024F, dx + r - inset,
                y + r - inset, z - 0.016F, 0xFFF3F6F8);
    }

    /** The hummingbird: a hovering jewel with blurred, beating wings. */
    private static void hummingbird(VertexConsumer vc, MultiBufferSource buffers, PoseStack poseStack,
                                    int light, float clock, int base, int accent, int pupil, int shine) {
        // Feathers drift through a band of hues on their own clock.
        float hue = (clock * 0.004F % 1.0F + 1.0F) % 1.0F;
        int plumage = 0xFF000000 | Mth.m_14169_((0.42F + 0.16F * Mth.m_14031_(hue * 3.1415927F * 2.0F)) % 1.0F, 0.78F, 0.95F);
        int shimmer = shade(plumage, 1.25F);
        int underside = shade(plumage, 0.60F);
        int gorget = accent;                 // the throat patch, separate from body colour
        int brightGorget = shade(accent, 1.30F);
        int beak = 0xFF2A2A2E;

        // The whole bird hovers: a slow tilt and sway.
        poseStack.m_85836_();
        poseStack.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14031_(clock * 0.31F) * 4.0F + 8.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(Mth.m_14031_(clock * 0.23F) * 3.0F));
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        Matrix3f nrm = poseStack.m_85850_().m_252943_();

        box(vc, mat, nrm, light, -0.055F, 0.05F, -0.07F, 0.055F, 0.16F, 0.05F, plumage);
        box(vc, mat, nrm, light, -0.045F, 0.07F, 0.05F, 0.045F, 0.14F, 0.11F, underside);
        box(vc, mat, nrm, light, -0.05F, 0.14F, -0.06F, 0.05F, 0.17F, 0.03F, shimmer);       // back

        // The throat patch flickers in brightness.
        float glitter = 0.5F + 0.5F * Mth.m_14031_(clock * 0.17F);
        box(vc, mat, nrm, light, -0.04F, 0.055F, -0.075F, 0.04F, 0.10F, -0.02F, shine);
        box(vc, mat, nrm, light, -0.035F, 0.10F, -0.11F, 0.035F, 0.135F, -0.07F, shade(gorget, 0.85F + 0.5F * glitter));

        // Head, turning to look about.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.15, -0.09);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(Mth.m_14031_(clock * 0.09F) * 18.0F));
        Matrix4f hm = poseStack.m_85850_().m_252922_();
        Matrix3f hn = poseStack.m_85850_().m_252943_();
        box(vc, hm, hn, light, -0.045F, -0.03F, -0.05F, 0.045F, 0.05F, 0.03F, shimmer);
        box(vc, hm, hn, light, -0.03F, -0.035F, -0.055F, 0.03F, 0.0F, 0.0F, brightGorget);  // throat, up close
        // The bill: long, near the length of the body.
        box(vc, hm, hn, light, -0.007F, -0.005F, -0.19F, 0.007F, 0.009F, -0.05F, beak);
        eyes(vc, hm, hn, light, 0.048F, 0.02F, -0.03F, pupil);
        box(vc, hm, hn, light, 0.046F, 0.026F, -0.036F, 0.05F, 0.034F, -0.028F, shine);
        box(vc, hm, hn, light, -0.05F, 0.026F, -0.036F, -0.046F, 0.034F, -0.028F, shine);
        poseStack.m_85849_();

        // Tail: two feathers fanning out.
        float fan = 6.0F + Mth.m_14031_(clock * 0.4F) * 4.0F;
        for (int side = -1; side <= 1; side += 2) {
            poseStack.m_85836_();
            poseStack.m_85837_(0.0, 0.095, 0.11);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(side * fan));
            poseStack.m_252781_(Axis.f_252529_.m_252977_(-14.0F));
            box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, side * 0.004F - 0.012F, 0.0F, 0.0F, side * 0.004F + 0.012F, 0.012F, 0.13F, underside);
            box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, side * 0.004F - 0.008F, 0.012F, 0.06F, side * 0.004F + 0.008F, 0.016F, 0.13F, gorget);
            poseStack.m_85849_();
        }
        // Little dark toes, tucked.
        box(vc, mat, nrm, light, -0.02F, 0.035F, -0.02F, -0.012F, 0.055F, 0.0F, beak);
        box(vc, mat, nrm, light, 0.012F, 0.035F, -0.02F, 0.02F, 0.055F, 0.0F, beak);

        // Solid wings at the current beat.
        float flapClock = clock * 3.1F;
        for (int side = -1; side <= 1; side += 2) {
            hummingWing(vc, poseStack, light, side, flapClock, shimmer, underside, 255);
        }
        // Fading afterimages of earlier beats in a translucent layer.
        if (buffers != null) {
            VertexConsumer blur = buffers.m_6299_(RenderType.m_110473_(WHITE));
            int[] alpha = {110, 70, 38};
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < alpha.length; i++) {
                    // Each afterimage lags 0.55 radians of beat further behind, at alpha 110, 70
                    // and 38.
                    hummingWing(blur, poseStack, light, side, flapClock - (i + 1) * 0.55F, plumage, underside,
                            alpha[i]);
                }
            }
        }

        poseStack.m_85849_();
    }

    /** A hummingbird wing at the given beat phase, drawn with the given alpha. */
    private static void hummingWing(VertexConsumer vc, PoseStack poseStack, int light, int side, float phase,
            int shimmer, int underside, int alpha) {
        float beat = Mth.m_14031_(phase) * 44.0F;
        // The alpha replaces the colour's top byte, so the plumage's own opacity is overridden.
        int a = alpha << 24;
        poseStack.m_85836_();
        poseStack.m_85837_(side * 0.05, 0.15, -0.01);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(side * (-beat + 20.0F)));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(side * Mth.m_14089_(phase) * 14.0F));
        float outer = 0.19F;
        box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, Math.min(0.0F, side * outer), 0.0F, -0.035F,
                Math.max(0.0F, side * outer), 0.012F, 0.035F, shimmer & 0xFFFFFF | a);
        box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, Math.min(0.0F, side * outer * 0.7F), 0.0F, 0.035F,
                Math.max(0.0F, side * outer * 0.7F), 0.010F, 0.060F, underside & 0xFFFFFF | a);
        poseStack.m_85849_();
    }

    /** A wing hinged at the body's side, rolled by a flap angle. */
    private static void wing(VertexConsumer vc, PoseStack poseStack, int light, float px, float py, float angle,
                             int primary, int edge) {
        poseStack.m_85836_();
        poseStack.m_85837_(px, py, 0.0);
        // The caller passes opposite angles per side, so both wings fold up or down together.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(angle));
        float tip = px < 0 ? -0.20F : 0.20F;          // far edge of the wing
        // a wide primary sheet with a darker trailing edge
        box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, Math.min(0.0F, tip), 0.0F, -0.10F, Math.max(0.0F, tip), 0.035F, 0.10F, primary);
        box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, Math.min(0.0F, tip * 0.98F), 0.0F, 0.06F, Math.max(0.0F, tip * 0.98F), 0.030F, 0.11F, edge);
        poseStack.m_85849_();
    }

    /** A tail of three tapering segments, curled sideways by {@code degrees}, with a flared tip. */
    private static void tail(VertexConsumer vc, PoseStack poseStack, int light, float degrees, float length, int base, int tip) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.16, 0.18);         // from the rump, at the back
        poseStack.m_252781_(Axis.f_252529_.m_252977_(12.0F));
        float seg = length / 3.0F;
        float w = 0.038F;
        for (int i = 0; i < 3; i++) {
            // The curl is spread evenly over three joints, each turning a third of the degrees, so
            // the tail curves rather than bending once.
            poseStack.m_252781_(Axis.f_252436_.m_252977_(degrees / 3.0F));
            float taper = w * (1.0F - i * 0.22F);
            // Each segment is 0.004 longer than its spacing so the joints overlap without gaps.
            box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, -taper, -taper, 0.0F, taper, taper, seg + 0.004F, i == 2 ? tip : base);
            poseStack.m_85837_(0.0, 0.0, seg);
        }
        // the flared tip
        box(vc, poseStack.m_85850_().m_252922_(), poseStack.m_85850_().m_252943_(), light, -0.020F, -0.05F, -0.010F, 0.020F, 0.05F, 0.042F, tip);
        poseStack.m_85849_();
    }

    /**
     * Scales each colour channel by f and caps it at 255, keeping alpha. For example 0xFF804020 at
     * 1.22 gives 0xFF9C4E27, and at 0.62 gives 0xFF4F2814. Alpha is never scaled, so a shaded
     * colour keeps its source's opacity.
     */
    private static int shade(int color, float f) {
        int a = color >>> 24 & 0xFF;
        int r = Math.min(255, Math.round((color >> 16 & 0xFF) * f));
        int g = Math.min(255, Math.round((color >> 8 & 0xFF) * f));
        int b = Math.min(255, Math.round((color & 0xFF) * f));
        return a << 24 | r << 16 | g << 8 | b;
    }

    /** An axis-aligned pet-local box, lit lighter on top and darker below. */
    private static void box(VertexConsumer vc, Matrix4f mat, Matrix3f nrm, int light,
                            float x0, float y0, float z0, float x1, float y1, float z1, int color) {
        // A colour with a zero alpha byte is drawn fully opaque, so plain 0xRRGGBB values work
        // here. The wing afterimages pass a real alpha, so they stay translucent.
        int a = color >>> 24 == 0 ? 255 : color >>> 24;
        // The top face is 16% lighter and the bottom 26% darker. The front and back fade from dark
        // at the bottom to light at the top, and the left and right sides fade from dark to the
        // base colour. This gives untextured boxes some sense of shape.
        int hi = shade(color, 1.16F);
        int lo = shade(color, 0.74F);
        int r = color;
        int[] top = {hi >> 16 & 0xFF, hi >> 8 & 0xFF, hi & 0xFF};
        int[] bot = {lo >> 16 & 0xFF, lo >> 8 & 0xFF, lo & 0xFF};
        int[] mid = {r >> 16 & 0xFF, r >> 8 & 0xFF, r & 0xFF};
        // All six faces share one alpha and one packed light. Each face carries the outward normal
        // of its side, so vanilla lighting still shades them by direction.
        side(vc, mat, nrm, light, a, bot, top, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1);
        side(vc, mat, nrm, light, a, bot, top, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0, 0, 0, -1);
        quad(vc, mat, nrm, light, top[0], top[1], top[2], a, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0, 0, 1, 0);
        quad(vc, mat, nrm, light, bot[0], bot[1], bot[2], a, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0);
        side(vc, mat, nrm, light, a, bot, mid, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1, 1, 0, 0);
        side(vc, mat, nrm, light, a, bot, mid, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0);
    }

    /**
     * Vertices a and b take colour c0 and vertices c and d take c1. Callers pass the bottom edge
     * first, which is why c0 is the darker colour.
     */
    private static void side(VertexConsumer vc, Matrix4f mat, Matrix3f nrm, int light, int a,
                             int[] c0, int[] c1, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz) {
        // The UVs run from 0 to 1 across each face, but the texture is plain white, so they only
        // need to be valid. The vertex colour alone decides what is shown.
        vertex(vc, mat, nrm, light, c0[0], c0[1], c0[2], a, ax, ay, az, 0, 0, nx, ny, nz);
        vertex(vc, mat, nrm, light, c0[0], c0[1], c0[2], a, bx, by, bz, 1, 0, nx, ny, nz);
        vertex(vc, mat, nrm, light, c1[0], c1[1], c1[2], a, cx, cy, cz, 1, 1, nx, ny, nz);
        vertex(vc, mat, nrm, light, c1[0], c1[1], c1[2], a, dx, dy, dz, 0, 1, nx, ny, nz);
    }

    private static void quad(VertexConsumer vc, Matrix4f mat, Matrix3f nrm, int light,
                             int ir, int ig, int ib, int a,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz) {
        vertex(vc, mat, nrm, light, ir, ig, ib, a, ax, ay, az, 0, 0, nx, ny, nz);
        vertex(vc, mat, nrm, light, ir, ig, ib, a, bx, by, bz, 1, 0, nx, ny, nz);
        vertex(vc, mat, nrm, light, ir, ig, ib, a, cx, cy, cz, 1, 1, nx, ny, nz);
        vertex(vc, mat, nrm, light, ir, ig, ib, a, dx, dy, dz, 0, 1, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, Matrix4f mat, Matrix3f nrm, int light,
                               int r, int g, int b, int a, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz) {
        vc.m_252986_(mat, x, y, z).m_6122_(r, g, b, a).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(nrm, nx, ny, nz).m_5752_();
    }


    static Minecraft mc() {
        return Minecraft.m_91087_();
    }
}
