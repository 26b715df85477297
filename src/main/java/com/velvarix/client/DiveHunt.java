package com.velvarix.client;

import com.velvarix.client.ocean.WildFish;
import com.velvarix.client.widget.Ink;
import com.velvarix.client.widget.Layout;
import com.velvarix.client.widget.Surface;
import com.velvarix.fish.FishSpecies;
import com.velvarix.item.DiveSuit;
import com.velvarix.item.HarpoonItem;
import com.velvarix.net.FCNetwork;
import com.velvarix.net.c2s.C2SDiveCatch;
import com.velvarix.registry.FCItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Diving and spearfishing, client side.
 * <p>
 * Fish live in {@link WildFish}; hooking and landing them lives here. Under
 * water with a dive suit, a charged harpoon is <b>thrown on release</b> -
 * farther the longer the draw - and an attack with anything else <b>grabs a
 * fish by hand</b> within {@link #HAND_REACH}. While a fish is hooked, each
 * <b>attack press</b> is judged against a zone under a sweeping needle: hits
 * pull the fish in, misses let it go.
 * <p>
 * All mechanics run on the client tick; the outcome is sent to the server as
 * a {@link C2SDiveCatch} packet.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class DiveHunt {

    // ---- tuning, distances in blocks ----
    /** Bare-handed reach to grab a fish by hand. */
    public static final double HAND_REACH = 2.0;
    /** Even the weakest throw flies this far. */
    private static final double MIN_REACH = 2.0;
    /** Ticks of draw for a full-strength throw. */
    public static final int FULL_CHARGE = 14;
    /** Draw fraction below which a release throws nothing. */
    public static final float MIN_CHARGE = 0.3F;
    /** Flying speed, blocks per tick; a cast is visibly not instant. */
    private static final double FLY_SPEED = 1.1;
    /** Closest the fish is pulled toward the hand during the fight. */
    private static final double HOLD = 0.75;

    private enum State { IDLE, FLYING, RETURNING, FIGHT, LANDED }

    private static State state = State.IDLE;
    private static int cooldown;

    // flight
    private static Vec3 flyFrom = Vec3.f_82478_;
    private static Vec3 flyTo = Vec3.f_82478_;
    private static int flyTick;
    private static int flyTotal;
    /** True if the cast is aimed at a fish; it may move, so the flight re-tracks it. */
    private static boolean willHook;

    // fight
    private static FishSpecies species;
    /** True for a harpoon throw; false for a hand grab. */
    private static boolean harpoon;
    private static int hits;
    private static int misses;
    private static int need;
    private static int maxMisses;
    private static int fightTick;
    private static int fightLimit;
    /** QTE window position/width on a 0..1 track. */
    private static double zoneCentre;
    private static double zoneWidth;
    /** Needle phase, advanced each tick. */
    private static double phase;
    private static double lastPhase;
    private static double phaseSpeed;
    /** Distance along the rope from the hand - the thing being fought over. */
    private static double distance;
    private static double lastDistance;
    private static double targetDistance;
    private static double startDistance;
    private static Vec3 pullDir = new Vec3(0, 0, 1);
    private static int pressCooldown;
    private static int flash;
    private static boolean flashGood;
    private static int landTick;

    private static Component note;
    private static int noteTicks;
    private static int noteColour;

    private DiveHunt() {}

    /** True while a hunt is running or cooling down. */
    public static boolean busy() { return state != State.IDLE || cooldown > 0; }

    public static boolean fighting() {
        // LANDED counts as fighting, so the panel stays up through the 8 landing ticks.
        return state == State.FIGHT || state == State.LANDED;
    }

    /** True while the thrown harpoon is out of the hand. */
    private static boolean harpoonOut() {
        // Also false after a hand grab, so no rope or spear is drawn for one.
        return harpoon && state != State.IDLE;
    }

    // ------------------------------------------------------------ cast

    /** Throws the spear when the charge ends; the draw sets the range, from
     *  {@link #MIN_REACH} for a short draw up to the full-draw distance. */
    public static void release(LivingEntity who, int usedTicks) {
        Minecraft mc = Minecraft.m_91087_();
        if (who != mc.f_91074_ || mc.f_91073_ == null) return;
        if (state != State.IDLE || cooldown > 0) return;
        // Releases of 4 ticks or fewer (4 / 14 is about 0.29) fall under MIN_CHARGE and throw
        // nothing; 5 ticks gives 0.36.
        float charge = Math.min(1.0f, usedTicks / (float) FULL_CHARGE);
        // Throw only when the draw is long enough and the kit can actually throw.
        if (charge < MIN_CHARGE || !mc.f_91074_.m_5842_()
                || DiveSuit.tier(mc.f_91074_) <= 0) return;

        double reach = reach(charge);
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 look = mc.f_91074_.m_20252_(1.0f);
        harpoon = true;
        species = WildFish.hook(eye, look, reach);
        willHook = species != null;
        flyFrom = hand(1.0f);
        if (willHook) {
            flyTo = WildFish.hookedAt(1.0f);
        } else {
            Vec3 end = eye.m_82549_(look.m_82490_(reach));
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            // A cast that hits no block flies to its full reach.
            flyTo = hit.m_6662_() == HitResult.Type.MISS ? end : hit.m_82450_();
        }
        flyTick = 0;
        // Ceil of distance / FLY_SPEED, at least 3 ticks. Example: 4 blocks gives ceil(3.64) = 4
        // ticks.
        flyTotal = Math.max(3, (int) Math.ceil(flyFrom.m_82554_(flyTo) / FLY_SPEED));
        state = State.FLYING;
        mc.f_91074_.m_5496_(SoundEvents.f_12520_, 0.7f, 1.3f);
        mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    /** Draw fraction to throw distance, linear. */
    public static double reach(float charge01) {
        // The range is 2.0 blocks at zero draw and 4.0 at a full draw. Example: charge 0.5 gives
        // 3.0; the weakest throw allowed (0.3) gives 2.6.
        return MIN_REACH + 2.0 * Mth.m_14036_(charge01, 0.0f, 1.0f);
    }

    /** How full the draw is, or a negative if no spear is being drawn; reads the
     *  local use timer. */
    public static float charge(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.m_6117_()
                || !(mc.f_91074_.m_21211_().m_41720_() instanceof HarpoonItem)) return -1.0f;
        return Math.min(1.0f, (mc.f_91074_.m_21252_() + partialTick) / FULL_CHARGE);
    }

    // ------------------------------------------------------------ fight

    private static void startFight(FishSpecies species, boolean fromSpear, Vec3 at) {
        Minecraft mc = Minecraft.m_91087_();
        DiveHunt.species = species;
        DiveHunt.harpoon = fromSpear;
        int rarity = species.rarity().ordinal();
        int depth = DiveSuit.tier(mc.f_91074_);
        // Rarity buys harder fights; suit tier and the spear buy them back down.
        need = 3 + rarity / 2 + (fromSpear ? 0 : 1); // bare hands need the most
        maxMisses = fromSpear ? 3 : 2;
        zoneWidth = Mth.m_14008_(0.30 - rarity * 0.03 + depth * 0.015
                + (fromSpear ? 0.03 : 0), 0.10, 0.36);
        phaseSpeed = 0.15 + rarity * 0.025;
        // Random starting phase so the needle does not always start in the same place.
        phase = lastPhase = mc.f_91074_.m_217043_().m_188500_() * Math.PI * 2;
        zoneCentre = nextZone(0.5);
        hits = 0;
        misses = 0;
        fightTick = 0;
        // Ticks until the fish gets away, longer for fights that need more hits.
        fightLimit = 20 * (4 + need * 3 / 2);
        // The fight starts from where the fish was caught.
        Vec3 tip = hand(1.0f);
        // Floored at 1.15, so a fish grabbed right at the hand still has rope to pull in.
        startDistance = Math.max(1.15, tip.m_82554_(at));
        targetDistance = distance = lastDistance = startDistance;
        // Pull along the line from the hand to the fish; fall back to the view direction.
        Vec3 toFish = at.m_82546_(tip);
        // A zero-length line cannot be normalised, so the view direction is used instead.
        pullDir = toFish.m_82556_() < 1.0E-4 ? mc.f_91074_.m_20252_(1.0f) : toFish.m_82541_();
        pressCooldown = 0;
        flash = 0;
        state = State.FIGHT;
        bubbles(at, 8);
    }

    /** A zone centre far enough from {@code avoid} that the needle must
     *  travel to reach it. */
    private static double nextZone(double avoid) {
        Minecraft mc = Minecraft.m_91087_();
        // The margin keeps the whole zone inside 0..1 with 0.04 to spare. Example: width 0.3 gives
        // margin 0.19, so centres fall in 0.19..0.81.
        double margin = zoneWidth / 2 + 0.04;
        for (int i = 0; i < 8; i++) {
            double c = margin + mc.f_91074_.m_217043_().m_188500_() * (1 - margin * 2);
            if (Math.abs(c - avoid) > 0.25) return c;
        }
        // After 8 tries that all land within 0.25 of avoid, the zone goes to the far edge, so the
        // needle still has to travel.
        return avoid < 0.5 ? 1 - margin : margin;
    }

    /** Needle position, smoothed across ticks so the sweep does not step. */
    private static double needle(float partialTick) {
        // The phase is interpolated, not the position, so the sweep stays on the sine curve
        // between ticks. tickFight must copy phase into lastPhase before advancing it.
        return 0.5 + 0.5 * Math.sin(Mth.m_14139_(partialTick, lastPhase, phase));
    }

    private static void press() {
        Minecraft mc = Minecraft.m_91087_();
        if (state != State.FIGHT || pressCooldown > 0) return;
        pressCooldown = 5;
        // The press is judged at the same partial tick the HUD draws, so a press counts exactly
        // where the needle is seen.
        double at = needle(mc.m_91296_());
        flash = 8;
        if (Math.abs(at - zoneCentre) <= zoneWidth / 2) {
            hits++;
            flashGood = true;
            // Each clean hit earns ground back toward the player.
            targetDistance = Math.max(HOLD, startDistance - (startDistance - HOLD) * hits / need);
            zoneCentre = nextZone(at); // relocate so the player re-reads, not rhythms
            mc.f_91074_.m_5496_(SoundEvents.f_11939_, 0.7f, 0.9f + hits * 0.12f);
            if (hits >= need) {
                state = State.LANDED;
                landTick = 0;
                targetDistance = HOLD * 0.7;
            }
        } else {
            misses++;
            flashGood = false;
            // Each miss gives back 0.5, but never more than 0.8 past the starting distance.
            targetDistance = Math.min(startDistance + 0.8, targetDistance + 0.5);
            mc.f_91074_.m_5496_(SoundEvents.f_11938_, 0.8f, 1.4f);
            if (misses >= maxMisses) escape();
        }
        mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
    }

    private static void escape() {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 at = WildFish.hookedAt(1.0f);
        if (at != null) bubbles(at, 10);
        WildFish.unhook(false);
        if (species != null) {
            // The packet and note read species, so they must come before finish() clears it. A
            // null species sends nothing.
            FCNetwork.toServer(new C2SDiveCatch(species.id(), false, misses));
            show(Component.m_237110_("hud.velvarix.dive.escaped",
                Component.m_237115_(species.nameKey())), 0xFFF0737F);
        }
        mc.f_91074_.m_5496_(SoundEvents.f_11917_, 0.6f, 1.5f);
        finish();
    }

    private static void landed() {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 at = WildFish.hookedAt(1.0f);
        if (at != null) bubbles(at, 14);
        WildFish.unhook(true);
        // Unlike escape, this has no null guard: landed() is only reached from a LANDED fight,
        // which startFight entered with a species.
        FCNetwork.toServer(new C2SDiveCatch(species.id(), true, misses));
        show(Component.m_237110_("hud.velvarix.dive.caught",
            Component.m_237115_(species.nameKey()).m_130948_(species.rarity().color())),
            0xFF74D69A);
        mc.f_91074_.m_5496_(SoundEvents.f_12277_, 0.5f, 1.6f);
        finish();
    }

    private static void finish() {
        state = State.IDLE;
        species = null;
        // Cooldown after a fight is 12 ticks, longer than the 8 after a missed throw.
        cooldown = 12;
    }

    private static void reset() {
        // The fish is released if it is held, or if a cast was aimed at it. Unlike finish(), this
        // sets no cooldown and sends no packet.
        if (state == State.FIGHT || state == State.LANDED || willHook) {
            WildFish.unhook(false);
        }
        state = State.IDLE;
        species = null;
        willHook = false;
    }

    private static void show(Component text, int colour) {
        note = text;
        noteColour = colour;
        noteTicks = 40;
    }

    private static void bubbles(Vec3 at, int count) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (int i = 0; i < count; i++) {
            level.m_7106_(ParticleTypes.f_123795_,
                at.f_82479_ + (Math.random() - 0.5) * 0.5,
                at.f_82480_ + (Math.random() - 0.5) * 0.4,
                at.f_82481_ + (Math.random() - 0.5) * 0.5, 0, 0.06, 0);
        }
    }

    // ------------------------------------------------------------ tick

    public static void tick() {
        Minecraft mc = Minecraft.m_91087_();
        if (noteTicks > 0) noteTicks--;
        if (cooldown > 0) cooldown--;
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            state = State.IDLE;
            return;
        }
        if (state == State.IDLE) return;

        // Surfacing, or putting the harpoon away mid-throw, loses a fish being fought.
        boolean lost = !mc.f_91074_.m_5842_()
                || harpoon && !(mc.f_91074_.m_21205_().m_41720_() instanceof HarpoonItem);

        switch (state) {
            case FLYING -> {
                // A moving target is re-tracked every tick.
                if (willHook) {
                    Vec3 at = WildFish.hookedAt(1.0f);
                    // If the target fish vanishes mid-flight, flyTo keeps its last position and
                    // the cast ends as a miss.
                    if (at == null) willHook = false;
                    else flyTo = at;
                }
                flyTick++;
                if (flyTick >= flyTotal) {
                    if (willHook && species != null) {
                        mc.f_91074_.m_5496_(SoundEvents.f_12514_, 0.7f, 1.2f);
                        willHook = false;
                        startFight(species, true, flyTo);
                    } else {
                        show(Component.m_237115_("hud.velvarix.dive.miss"), 0xFF9DB0C0);
                        // The return leg starts where the tip stopped and reuses flyTotal, so it
                        // lasts as long as the outbound flight.
                        flyFrom = flyTo;
                        flyTick = 0;
                        state = State.RETURNING;
                    }
                }
            }
            case RETURNING -> {
                flyTick++;
                if (flyTick >= flyTotal) {
                    state = State.IDLE;
                    cooldown = 8;
                    mc.f_91074_.m_5496_(SoundEvents.f_12019_, 0.3f, 1.6f);
                }
            }
            case FIGHT, LANDED -> tickFight(mc, lost);
            default -> {}
        }
    }

    private static void tickFight(Minecraft mc, boolean lost) {
        // If WildFish has let the fish go on its own, the hunt ends silently through reset().
        if (!WildFish.isHooked()) {
            reset();
            return;
        }
        // A LANDED fish cannot be lost to surfacing or to switching items.
        if (lost && state == State.FIGHT) {
            escape();
            return;
        }
        fightTick++;
        if (pressCooldown > 0) pressCooldown--;
        if (flash > 0) flash--;
        lastPhase = phase;
        // Bigger fish sweep more erratically: read the rhythm, not the speed.
        double wob = 1 + (species.rarity().ordinal() >= 2
            ? 0.3 * Math.sin(fightTick * 0.11) : 0);
        phase += phaseSpeed * wob;
        lastDistance = distance;
        // Closes 30% of the remaining gap each tick, so the rope eases in rather than jumping.
        distance += (targetDistance - distance) * 0.3; // the rope pays out smoothly

        // How hard the fish thrashes: calm once landed, wild right after a miss.
        double quality = state == State.LANDED ? 0.3 : flash > 0 && !flashGood ? 2.0 : 1.0;
        Vec3 at;
        if (harpoon) {
            // Coming toward the player from wherever the cast hooked it.
            at = hand(1.0f).m_82549_(pullDir.m_82490_(distance));
        } else {
            // A hand-held fish stays just in front of the view.
            pullDir = mc.f_91074_.m_20252_(1.0f);
            at = hand(1.0f).m_82549_(pullDir.m_82490_(0.32)).m_82520_(0, 0.06, 0);
            quality *= 0.35;
        }

        // Side-to-side and up-and-down wobble, scaled by the thrashing.
        Vec3 side = pullDir.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product zero, so a fixed axis is used
        // instead.
        side = side.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        at = at.m_82549_(side.m_82490_(Math.sin(fightTick * 0.55) * 0.2 * quality))
            .m_82520_(0, Math.sin(fightTick * 0.37) * 0.07 * quality, 0);
        // Face along the pull; a hand-held fish is turned sideways and flaps harder.
        float yaw = (float) Math.toDegrees(Math.atan2(-pullDir.f_82479_, pullDir.f_82481_))
            + (harpoon ? 0 : 90) + (float) Math.sin(fightTick * (harpoon ? 0.55 : 0.9))
            * (harpoon ? 25 : 30 * (float) Math.max(1, quality * 2));
        WildFish.moveHooked(at, yaw);
        if (fightTick % 6 == 0) bubbles(at, 1);

        // A landed fish is shown calm for 8 ticks before the catch is sent. The early return also
        // skips the timeout, so it can no longer escape on time.
        if (state == State.LANDED) {
            landTick++;
            if (landTick >= 8) {
                landed();
            }
            return;
        }
        if (fightTick >= fightLimit) escape();
    }

    // ------------------------------------------------------------ input

    /** While a hunt runs, attack presses feed the minigame and all interaction
     *  input is swallowed; otherwise an attack under water may grab a fish. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInput(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        boolean underwater = mc.f_91074_.m_5842_();

        // Any running state, the flight included, swallows every interaction key, not just
        // attacks.
        if (state != State.IDLE) {
            // The hunt owns the input: attack presses feed the minigame, nothing else goes through.
            if (event.isAttack()) press();
            event.setCanceled(true);
            event.setSwingHand(false);
            return;
        }

        if (event.isAttack()) {
            // An attack with anything but the harpoon grabs a fish within hand reach.
            if (!underwater || DiveSuit.tier(mc.f_91074_) <= 0 || cooldown > 0) return;
            if (mc.f_91074_.m_21205_().m_41720_() instanceof HarpoonItem) return;
            // When the crosshair is on an entity, the attack goes through unchanged and no fish is
            // grabbed.
            if (mc.f_91077_ instanceof EntityHitResult) return; // real attack lands
            FishSpecies fish = WildFish.hook(
                mc.f_91074_.m_146892_(), mc.f_91074_.m_20252_(1.0f), HAND_REACH);
            if (fish == null) return;
            startFight(fish, false, WildFish.hookedAt(1.0f));
            mc.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
            // Consumed so the attack does not also hit the world.
            event.setCanceled(true);
            event.setSwingHand(false);
        } else if (event.isUseItem()) {
            // No new draw while the harpoon is cooling down.
            if (cooldown > 0 && mc.f_91074_.m_21205_().m_41720_() instanceof HarpoonItem) {
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }
    }

    /** Hides the held harpoon while it is thrown. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        if (event.getHand() == InteractionHand.MAIN_HAND && harpoonOut()
                && event.getItemStack().m_41720_() instanceof HarpoonItem) {
            event.setCanceled(true);
        }
    }

    // ------------------------------------------------------------ rendering

    /** Where the rope leaves the rider: just under and right of the view in
     *  first person, at the body's side otherwise. */
    private static Vec3 hand(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        Vec3 eye = player.m_20299_(partialTick);
        Vec3 look = player.m_20252_(partialTick);
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        right = right.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : right.m_82541_();
        Vec3 down = right.m_82537_(look).m_82541_();
        if (mc.f_91066_.m_92176_().m_90612_()) {
            // Just under and to the right of the reticle.
            return eye.m_82549_(look.m_82490_(0.45)).m_82549_(right.m_82490_(0.30)).m_82546_(down.m_82490_(0.28));
        }
        // Other views: a little over half the body height, off to the right side.
        Vec3 foot = player.m_20318_(partialTick);
        return foot.m_82520_(0, player.m_20206_() * 0.55, 0).m_82549_(right.m_82490_(0.35));
    }

    /** Where the rope ends: the flying tip, or the hooked fish during a fight. */
    private static Vec3 tip(float partialTick) {
        return switch (state) {
            case FLYING -> {
                float t = Mth.m_14036_((flyTick + partialTick) / flyTotal, 0.0f, 1.0f);
                // ease-out toward the target
                Vec3 target = willHook && WildFish.hookedAt(partialTick) != null
                    ? WildFish.hookedAt(partialTick) : flyTo;
                // Ease-out: at t = 0.5 the tip is already 75% of the way there.
                yield flyFrom.m_165921_(target, 1 - (1 - t) * (1 - t));
            }
            case RETURNING -> {
                float t = Mth.m_14036_((flyTick + partialTick) / flyTotal, 0.0f, 1.0f);
                // Ease-in back to the hand: at t = 0.5 it has covered only 25%.
                yield flyFrom.m_165921_(hand(partialTick), t * t);
            }
            case FIGHT, LANDED -> {
                Vec3 at = WildFish.hookedAt(partialTick);
                yield at != null ? at : hand(partialTick);
            }
            // IDLE has no tip; renderWorld returns early on null.
            default -> null;
        };
    }

    /** Rope plus the spear itself, drawn at the tip. */
    public static void renderWorld(PoseStack pose, Vec3 camera, float partialTick,
                                   MultiBufferSource.BufferSource buffers) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !harpoonOut()) return;
        Vec3 head = tip(partialTick);
        if (head == null) return;
        Vec3 hold = hand(partialTick);
        int light = LevelRenderer.m_109541_(mc.f_91073_, BlockPos.m_274446_(head));
        // Slack rope in flight, nearly taut while fighting.
        double calm = state == State.FIGHT || state == State.LANDED ? 0.04 : 0.18;
        rope(pose, camera, hold, head, calm, light, buffers);

        // The spear rests at the tip, handle back toward the hand.
        Vec3 dir = state == State.RETURNING ? head.m_82546_(hold) : head.m_82546_(hold);
        if (dir.m_82556_() < 1.0E-4) return;
        dir = dir.m_82541_();
        pose.m_85836_();
        Vec3 at = head.m_82546_(dir.m_82490_(0.35)).m_82546_(camera);
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        float yaw = (float) Math.toDegrees(Math.atan2(-dir.f_82481_, dir.f_82479_));
        float pitch = (float) Math.toDegrees(Math.atan2(dir.f_82480_,
            Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_)));
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252403_.m_252977_(pitch));
        pose.m_252781_(Axis.f_252403_.m_252977_(-45));
        pose.m_85841_(0.9f, 0.9f, 0.9f);
        mc.m_91291_().m_269128_(new ItemStack(FCItems.HARPOON.get()),
            ItemDisplayContext.NONE, light, OverlayTexture.f_118083_,
            pose, buffers, mc.f_91073_, 0);
        pose.m_85849_();
        buffers.m_109911_();
    }

    /** Two crossed strips, so the rope has width from every direction. */
    private static void rope(PoseStack pose, Vec3 camera, Vec3 a, Vec3 b, double slack,
                             int light, MultiBufferSource.BufferSource buffers) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Vec3 along = b.m_82546_(a);
        Vec3 side = along.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : side.m_82541_();
        // One horizontal and one vertical offset; each strip is 0.036 wide.
        Vec3[] sides = { side.m_82490_(0.018), new Vec3(0, 0.018, 0) };
        int segments = 16;
        for (Vec3 s : sides) {
            VertexConsumer vc = buffers.m_6299_(RenderType.m_110475_());
            for (int i = 0; i <= segments; i++) {
                double t = i / (double) segments;
                // 4t(1-t) is 0 at both ends and 1 at t = 0.5, so the ends stay pinned.
                Vec3 p = a.m_165921_(b, t).m_82492_(0, slack * 4 * t * (1 - t), 0).m_82546_(camera);
                // Alternate shades per segment so the rope reads as twisted.
                boolean dark = i % 2 == 0;
                float r = dark ? 0.62f : 0.80f;
                float g = dark ? 0.55f : 0.72f;
                float bl = dark ? 0.40f : 0.55f;
                vc.m_252986_(m, (float) (p.f_82479_ + s.f_82479_), (float) (p.f_82480_ + s.f_82480_),
                        (float) (p.f_82481_ + s.f_82481_))
                    .m_85950_(r, g, bl, 1f).m_85969_(light).m_5752_();
                vc.m_252986_(m, (float) (p.f_82479_ - s.f_82479_), (float) (p.f_82480_ - s.f_82480_),
                        (float) (p.f_82481_ - s.f_82481_))
                    .m_85950_(r, g, bl, 1f).m_85969_(light).m_5752_();
            }
            // Each strip is flushed on its own, so the two strips never join into one continuous
            // strip.
            buffers.m_109912_(RenderType.m_110475_());
        }
    }

    // ------------------------------------------------------------ HUD

    public static final int PANEL_W = 176;

    /**
     * Draws the fight panel and the short result notes.
     * Returns whether anything was drawn.
     */
    public static boolean renderHud(GuiGraphics g, Font font, float partialTick, int w, int h) {
        boolean drawn = false;
        if (fighting() && species != null) {
            drawFight(g, font, partialTick, w, h);
            drawn = true;
        } else if (state == State.FLYING || state == State.RETURNING) {
            drawn = true; // the HUD counts as busy while the harpoon is out
        }
        if (noteTicks > 0 && note != null && !fighting()) {
            // Full for the first 30 of its 40 ticks, then fades out over the last 10.
            float a = Math.min(1f, noteTicks / 10f);
            // At least PANEL_W wide, but never closer than 8 px to either screen edge.
            int tw = Math.min(w - 16, Math.max(PANEL_W, font.m_92852_(note) + 14));
            int x = (w - tw) / 2;
            int y = panelY(h);
            Surface.plate(g, x, y, tw, 13, Ink.alpha(Ink.deep(noteColour), a));
            Surface.keyline(g, x, y, tw, 13, Ink.alpha(noteColour, 0.6f * a));
            Layout.drawCentered(g, font, note, w / 2, y + 3, tw - 8,
                Ink.alpha(0xFFE6EEF5, a));
            drawn = true;
        }
        return drawn;
    }

    /**
     * Top of the panel, a little below the screen centre. Shared so the note
     * and the fight panel sit in the same place.
     */
    public static int panelY(int h) {
        return h / 2 + 16;
    }

    /** The fight panel: name, hit and miss pips, the timing track and a time bar. */
    private static void drawFight(GuiGraphics g, Font font, float partialTick, int w, int h) {
        int pw = PANEL_W, ph = 44, pad = 7;
        int shake = flash > 0 && !flashGood ? Math.round((float) Math.sin(flash * 2.2f) * 2) : 0;
        int x = (w - pw) / 2 + shake;
        int y = panelY(h);
        int border = flash > 0 ? (flashGood ? 0xFF74D69A : 0xFFF0737F)
            : Ink.alpha(0xFF6FD0DD, 0.55f);
        Surface.plate(g, x, y, pw, ph, Ink.deep(0xFF6FD0DD));
        Surface.keyline(g, x, y, pw, ph, border);

        // --- top row: name, then hits landed and misses used
        int pip = 6, gap = 3;
        // Pip row width. Example: need 4 and maxMisses 3 give 33 + 8 + 24 = 65 px.
        int pips = need * (pip + gap) - gap + 8
            + maxMisses * (pip + gap) - gap;
        Layout.drawLeft(g, font, Component.m_237115_(species.nameKey())
                .m_130948_(species.rarity().color()), x + pad, y + pad,
            pw - pad * 2 - pips - 6, 0xFFFFFFFF);
        int px = x + pw - pad - pips;
        int py = y + pad + 1;
        for (int i = 0; i < need; i++) {
            pipBox(g, px, py, pip, i < hits ? 0xFF74D69A : 0);
            px += pip + gap;
        }
        px += 8 - gap; // wider gap between the hit and miss pips
        for (int i = 0; i < maxMisses; i++) {
            pipBox(g, px, py, pip, i < misses ? 0xFFF0737F : 0);
            px += pip + gap;
        }

        // --- QTE track: the zone, and the needle sweeping across it
        int trackX = x + pad, trackY = y + 20, trackW = pw - pad * 2, trackH = 10;
        Surface.well(g, trackX, trackY, trackW, trackH);
        int inner = trackW - 2;
        int zx0 = trackX + 1 + (int) Math.round((zoneCentre - zoneWidth / 2) * inner);
        int zx1 = trackX + 1 + (int) Math.round((zoneCentre + zoneWidth / 2) * inner);
        g.m_280509_(zx0, trackY + 1, zx1, trackY + trackH - 1, Ink.alpha(0xFF74D69A, 0.55f));
        g.m_280509_(zx0, trackY + 1, zx0 + 1, trackY + trackH - 1, 0xFF74D69A);
        g.m_280509_(zx1 - 1, trackY + 1, zx1, trackY + trackH - 1, 0xFF74D69A);
        // The needle scales by inner - 1 so its 1 px line stays inside the track at 1.0.
        int nx = trackX + 1 + (int) Math.round(needle(partialTick) * (inner - 1));
        // Dark outline behind the needle.
        g.m_280509_(nx - 1, trackY - 2, nx + 2, trackY + trackH + 2, 0xFF04070A);
        g.m_280509_(nx, trackY - 1, nx + 1, trackY + trackH + 1, 0xFFFFFFFF);

        // --- time bar: how long until the fish gets away
        float left = state == State.LANDED ? 1
            : 1 - Mth.m_14036_((fightTick + partialTick) / fightLimit, 0.0f, 1.0f);
        int by = y + ph - pad - 2;
        g.m_280509_(trackX, by, trackX + trackW, by + 2, 0x60000000);
        g.m_280509_(trackX, by, trackX + Math.round(trackW * left), by + 2,
            left < 0.3f ? 0xFFF2B457 : 0xFF6FD0DD);

        if (hits == 0 && misses == 0) {
            // Hint until the first press.
            Component hint = Component.m_237115_("hud.velvarix.dive.fight_hint");
            int hy = y + ph + 4;
            Surface.plate(g, x, hy, pw, 13, 0xC0060B10);
            Layout.drawCentered(g, font, hint, x + pw / 2, hy + 3, pw - 8, 0xFF9DB0C0);
        }
    }

    private static void pipBox(GuiGraphics g, int x, int y, int size, int fill) {
        g.m_280509_(x, y, x + size, y + size, 0xFF04070A);
        // A fill of 0 means empty, so the dark slot colour is drawn instead.
        g.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, fill != 0 ? fill : 0xFF223040);
    }

}
