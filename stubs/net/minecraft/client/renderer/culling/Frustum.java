// Stand-in for the host: net.minecraft.client.renderer.culling.Frustum, view-volume tests on JOML's frustum planes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;

public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    /**
     * These are never set in this stub; the real class fills the camera position and planes from
     * its constructor and prepare.
     */
    private double camX;
    private double camY;
    private double camZ;

    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY), (float) (box.f_82290_ - camZ),
                (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY), (float) (box.f_82293_ - camZ));
    }
}
