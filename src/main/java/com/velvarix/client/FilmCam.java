package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.entity.FishingBobberEntity;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A scriptable third-person camera driven by text commands.
 *
 * <p>Each command sets a pose (three position values and a yaw/pitch pair),
 * which is eased from the previous pose over a number of ticks. The pose is
 * applied in {@link ViewportEvent.ComputeCameraAngles} at
 * {@link EventPriority#LOWEST}, so later handlers do not override it.
 *
 * <p>{@link #aimYaw} and {@link #aimPitch} offset the look direction whenever
 * the camera aims at the watched point. {@link #lookUp} lifts the watched point.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class FilmCam {

    /** 0 = off, 1 = relative to the player, 2 = orbit, 3 = absolute. */
    private static int mode;

    /** Kept apart: combined only when used, so a command landing mid-glide starts the new segment from where the camera IS. */
    private static final double[] FROM = new double[5];
    /**
     * Each array holds five pose values: three position values, then yaw and pitch. In orbit mode
     * the third value is the orbit angle.
     */
    private static final double[] TO = new double[5];
    private static double startTick;
    private static double duration = 1;

    private static boolean watch = true;
    private static float aimYaw;
    private static float aimPitch;
    /** Height added to the watched point. */
    private static double lookUp;
    /** Fixed point to watch instead of the player. */
    private static Vec3 target;

    /** Watch the player's own bobber when one is out. */
    private static boolean onFloat;
    private static long ticks;
    private static CameraType before;

    private static Method setPosition;

    private FilmCam() {}

    public static boolean active() { return mode != 0; }

    /** Handles one camera command. Missing or malformed arguments throw. */
    static void command(String arg) {
        Minecraft mc = Minecraft.m_91087_();
        String[] args = arg.trim().split("\\s+");
        // The tick counter is read before any change so the whole command uses one start time.
        double now = ticks;

        switch (args[0]) {
            case "off" -> {
                if (mode != 0 && before != null) mc.f_91066_.m_92157_(before);
                mode = 0;
                aimYaw = 0;
                aimPitch = 0;
                lookUp = 0;
                target = null;
                onFloat = false;
            }
            case "rel" -> start(mc, 1, new double[]{ num(args, 1), num(args, 2), num(args, 3), 0, 0 },
                args.length > 4 ? Integer.parseInt(args[4]) : 0, now);
            case "orbit" -> {
                // A glide of 0 is passed so FROM is set to the starting angle; the sweep to TO[2]
                // then runs over the given ticks.
                start(mc, 2, new double[]{ num(args, 1), num(args, 2), num(args, 3), 0, 0 }, 0, now);
                TO[2] = num(args, 4); // sweeps the orbit angle from the third value to this one
                // Orbit requires all five arguments, and the sweep lasts at least one tick.
                duration = Math.max(1, Integer.parseInt(args[5]));
            }
            case "at" -> { // x y z [yaw pitch [ticks]] - an absolute shot
                // With six or more tokens (yaw and pitch given), watch is switched off and the
                // fixed angles are used.
                watch = args.length < 6; // with yaw and pitch given, those fixed angles are used
                start(mc, 3,
                    new double[]{ num(args, 1), num(args, 2), num(args, 3), args.length > 4 ? num(args, 4) : 0, args.length > 5 ? num(args, 5) : 0 },
                    args.length > 6 ? Integer.parseInt(args[6]) : 0, now);
            }
            case "to" -> {
                watch = true;
                // The tick count is required here, and the shot always aims at the watched point.
                start(mc, 3, new double[]{ num(args, 1), num(args, 2), num(args, 3), 0, 0 }, Integer.parseInt(args[4]), now);
            }
            case "aim" -> {
                aimYaw = (float) num(args, 1);
                aimPitch = (float) num(args, 2);
            }
            case "lookup" -> lookUp = num(args, 1);
            case "float" -> onFloat = args.length < 2 || !args[1].equals("off");
            case "target" ->
                target = args[1].equals("off") ? null : new Vec3(num(args, 1), num(args, 2), num(args, 3));
            case "watch" -> watch = !args[1].equals("0");
            default -> VelvaRix.LOGGER.warn("[VelvaRix] cam: unknown {}", arg);
        }
    }

    private static double num(String[] args, int i) { return Double.parseDouble(args[i]); }

    /**
     * Starts a move to the given pose over {@code glide} ticks. A glide within
     * the same mode starts from the current interpolated pose, per component;
     * otherwise the camera jumps straight to the new pose.
     */
    private static void start(Minecraft mc, int newMode, double[] target, int glide, double now) {
        // The view mode the player had is saved only when leaving off, so "off" restores the
        // original view rather than an intermediate one.
        if (mode == 0) {
            before = mc.f_91066_.m_92176_();
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        if (mode == newMode && glide > 0) {
            double u = progress(now);
            // FROM is moved to the pose reached so far, and TO is replaced right after. A command
            // that arrives mid-glide therefore starts from where the camera is.
            for (int i = 0; i < 5; i++) FROM[i] += (TO[i] - FROM[i]) * u; // wherever the camera IS
        } else {
            System.arraycopy(target, 0, FROM, 0, 5);
        }
        mode = newMode;
        System.arraycopy(target, 0, TO, 0, 5);
        startTick = now;
        duration = Math.max(1, glide);
    }

    /** Smoothstep, so moves ease in and out instead of slamming between points. */
    private static double progress(double now) {
        double u = Mth.m_14008_((now - startTick) / duration, 0, 1);
        // For example, u=0.5 stays 0.5, and u=0.25 gives 0.15625.
        return u * u * (3 - 2 * u);
    }

    private static Vec3 floatAt(Minecraft mc, float partial) {
        for (Entity e : mc.f_91073_.m_104735_())
            if (e instanceof FishingBobberEntity bobber && bobber.getOwnerForRender() == mc.f_91074_)
                return bobber.m_20318_(partial);
        return null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) ticks++;
    }

    /**
     * Finds the camera's position setter by signature rather than by name -
     * three doubles in, void out - since names differ between builds. Each
     * candidate is checked by writing a test position and reading it back.
     */
    private static Method setter(Camera c) throws ReflectiveOperationException {
        if (setPosition != null) return setPosition;
        for (Method m : Camera.class.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 3 && p[0] == double.class && p[1] == double.class && p[2] == double.class
                    && m.getReturnType() == void.class) {
                m.setAccessible(true);
                // The candidate is called on the live camera. A candidate that fails the check may
                // still have changed its state, but the correct setter overwrites it later in the
                // same event.
                m.invoke(c, 1.25, 2.5, 3.75);
                // Only accept the method whose write reads back unchanged on every axis.
                Vec3 at = c.m_90583_();
                if (Math.abs(at.f_82479_ - 1.25) < 1e-6 && Math.abs(at.f_82480_ - 2.5) < 1e-6
                        && Math.abs(at.f_82481_ - 3.75) < 1e-6) {
                    setPosition = m;
                    return m;
                }
            }
        }
        // If no method passes, the camera mode is switched off by the caller.
        throw new NoSuchMethodException("Camera.setPosition");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        if (mode == 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // Only while the camera follows the local player.
        if (mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) return;

        float partial = (float) event.getPartialTick();
        double u = progress(ticks + partial);
        double[] pose = new double[5];
        for (int i = 0; i < 5; i++) pose[i] = FROM[i] + (TO[i] - FROM[i]) * u;

        Vec3 at = mc.f_91074_.m_20318_(partial);

        // The watched point: the fixed target, else the player's eyes, or the
        // bobber when following it.
        Vec3 look = target != null ? target.m_82520_(0, lookUp, 0) : at.m_82520_(0, mc.f_91074_.m_20192_() + lookUp, 0);
        if (onFloat) {
            Vec3 bobber = floatAt(mc, partial);
            if (bobber != null) look = bobber.m_82520_(0, lookUp, 0);
        }

        float pYaw = mc.f_91074_.m_5675_(partial);
        // (sy, cy) is the direction the player faces and (rx, rz) points sideways from it. The
        // first pose value moves the camera sideways and the third moves it along the facing
        // direction.
        double sy = -Math.sin(Math.toRadians(pYaw)), cy = Math.cos(Math.toRadians(pYaw));
        double rx = -Math.cos(Math.toRadians(pYaw)), rz = -Math.sin(Math.toRadians(pYaw));
        double x, y, z;
        float yaw, pitch;

        if (mode == 1) {                                                             // REL: player-aligned offset
            x = look.f_82479_ + rx * pose[0] + sy * pose[2];
            y = look.f_82480_ + pose[1];
            z = look.f_82481_ + rz * pose[0] + cy * pose[2];
        } else if (mode == 2) {                                                      // ORBIT around the look point
            // The orbit angle is added to the player's yaw, so 0 puts the camera behind the
            // player's facing when the first value is positive.
            double ang = Math.toRadians(pYaw + 180 + pose[2]);
            x = look.f_82479_ - Math.sin(ang) * pose[0];
            y = look.f_82480_ + pose[1];
            z = look.f_82481_ + Math.cos(ang) * pose[0];
        } else {                                                                     // MODE 3: absolute
            x = pose[0]; y = pose[1]; z = pose[2];
        }

        // An absolute shot with watch off uses its own yaw and pitch; otherwise
        // the camera aims at the watched point, nudged by the aim offsets.
        if (mode == 3 && !watch) {
            yaw = (float) pose[3];
            pitch = (float) pose[4];
        } else {
            double dx = look.f_82479_ - x, dy = look.f_82480_ - y, dz = look.f_82481_ - z;
            // The direction to the watched point is turned into Minecraft yaw, where 0 faces +Z;
            // that is why 90 is subtracted.
            yaw = (float) (Math.atan2(dz, dx) * 180 / Math.PI) - 90 + aimYaw;
            pitch = (float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180 / Math.PI) + aimPitch;
        }

        try {
            setter(event.getCamera()).invoke(event.getCamera(), x, y, z);
        } catch (ReflectiveOperationException e) {
            VelvaRix.LOGGER.warn("[VelvaRix] cam: cannot place the camera: {}", e.toString());
            mode = 0;
            return;
        }
        event.setYaw(yaw);
        // The pitch is clamped to the vertical range the game accepts.
        event.setPitch(Mth.m_14036_(pitch, -90, 90));
        // Roll is left as it is.
    }
}
