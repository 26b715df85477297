package com.velvarix.client;

import com.velvarix.VelvaRix;
import com.velvarix.entity.ShipEntity;

import java.lang.reflect.Method;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Third-person camera distance while riding a ship. Off a ship the vanilla boom is left alone;
 * aboard, the boom grows with the hull count, easing towards its target each frame and easing
 * back. It never ducks inside blocks: eight probes offset around the eye are cast backwards and
 * the camera stops at the nearest hit, but never closer than two blocks. While the eased distance
 * is within a hair of vanilla's own boom, the camera is not touched at all.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "velvarix", value = Dist.CLIENT)
public final class ShipCamera {

    /** Vanilla's default third-person boom. */
    private static final double VANILLA = 4.0;

    private static double current = VANILLA;
    private static Method setPosition;
    private static boolean broken;

    private ShipCamera() {}

    /** The boom a ship of this hull gets — longer for more hull, capped at sixteen blocks. */
    private static double wanted(ShipEntity ship) {
        // Hull 1 or less keeps the vanilla four blocks; each hull past the first adds 1.3, so hull
        // 5 gives 9.2 and hull 10 reaches the sixteen-block cap.
        return Math.min(16.0, VANILLA + Math.max(0, ship.hull() - 1) * 1.3);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        // Once the setter lookup has failed, every later frame returns here instead of retrying
        // the reflection.
        if (broken) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        Camera camera = event.getCamera();
        // Leaving first person or the ship resets the boom at once, so the next boarding eases out
        // from four blocks again.
        if (!camera.m_90594_() || !(mc.f_91074_.m_20202_() instanceof ShipEntity ship)) {
            current = VANILLA;
            return;
        }

        double target = wanted(ship);
        // Moves eight percent of the remaining gap per frame, so going from 4 towards 9.2 the
        // first frame lands at about 4.42.
        current += (target - current) * 0.08; // ease out, and ease back when you stop
        // Below this margin vanilla's own boom is kept, so easing back ends without a visible
        // snap.
        if (current <= VANILLA + 0.05) return;

        float partial = (float) event.getPartialTick();
        Vec3 eye = mc.f_91074_.m_20299_(partial);
        double yaw = Math.toRadians(event.getYaw());
        double pitch = Math.toRadians(event.getPitch());
        // Unit look vector built from yaw and pitch in degrees; the camera is then placed the
        // clipped distance behind the eye along its reverse.
        Vec3 look = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 back = look.m_82490_(-1.0);

        double distance = clip(mc, eye, back, current);
        Vec3 at = eye.m_82549_(back.m_82490_(distance));
        try {
            // Looked up once and cached; a failure in lookup or invoke lands in the catch below.
            if (setPosition == null) setPosition = find();
            setPosition.invoke(camera, at);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Without the setter the camera simply stays at vanilla distance from now on.
            broken = true;
            VelvaRix.LOGGER.warn("[VelvaRix] ship camera distance is unavailable: {}", failure.toString());
        }
    }

    /**
     * Where the ray first meets a block. Eight parallel probes are cast from the corners of a
     * small cube around the eye, not just its middle, and the nearest hit wins.
     */
    private static double clip(Minecraft mc, Vec3 eye, Vec3 dir, double distance) {
        double best = distance;
        for (int k = 0; k < 8; k++) {
            // Bits 0, 1 and 2 of k choose -0.1 or +0.1 on x, y and z, so the eight values of k
            // cover every corner of a cube 0.2 blocks wide.
            double ox = ((k & 1) * 2 - 1) * 0.1;
            double oy = (((k >> 1) & 1) * 2 - 1) * 0.1;
            double oz = (((k >> 2) & 1) * 2 - 1) * 0.1;
            Vec3 from = eye.m_82520_(ox, oy, oz);
            Vec3 to = from.m_82549_(dir.m_82490_(distance));
            HitResult hit = mc.f_91073_.m_45547_(
                    new ClipContext(from, to, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // Distance is measured from the eye itself, not from the offset start of the
                // probe.
                double d = hit.m_82450_().m_82554_(eye);
                if (d < best) best = d;
            }
        }
        // Never pull the camera closer than two blocks.
        return Math.max(2.0, best);
    }

    private static Method find() throws NoSuchMethodException {
        for (Method m : Camera.class.getDeclaredMethods()) {
            // Takes the first declared method that is void and takes a single Vec3; the order
            // getDeclaredMethods returns is not fixed.
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == Vec3.class && m.getReturnType() == void.class) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new NoSuchMethodException("Camera.setPosition(Vec3)");
    }
}
