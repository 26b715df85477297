// Stand-in for the host: the view's position and rotation, placed at the camera entity's eyes each tick.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private boolean initialized;
    private BlockGetter level;
    private Entity entity;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final BlockPos.MutableBlockPos blockPosition = new BlockPos.MutableBlockPos();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private boolean detached;

    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.initialized = true;
        this.level = level;
        this.entity = entity;
        this.detached = detached;
        m_90572_(entity.m_5675_(partialTick), entity.m_5686_(partialTick));
        Vec3 eye = entity.m_20299_(partialTick);
        m_90584_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
        if (detached) {
            if (mirrored) m_90572_(yRot + 180.0F, -xRot);
            // Always backs off the full four blocks; the game shortens this distance where blocks
            // would come between the camera and the entity.
            m_90568_(-4.0, 0.0, 0.0);
        }
    }

    protected void m_90568_(double forward, double upDistance, double leftDistance) {
        double dx = forwards.x() * forward + up.x() * upDistance + left.x() * leftDistance;
        double dy = forwards.y() * forward + up.y() * upDistance + left.y() * leftDistance;
        double dz = forwards.z() * forward + up.z() * upDistance + left.z() * leftDistance;
        m_90581_(new Vec3(position.f_82479_ + dx, position.f_82480_ + dy, position.f_82481_ + dz));
    }

    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    protected void m_90584_(double x, double y, double z) { m_90581_(new Vec3(x, y, z)); }

    protected void m_90581_(Vec3 pos) {
        this.position = pos;
        blockPosition.m_122169_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    public Vec3 m_90583_() { return position; }

    /** The near plane of the view at distance 0.05 (the game's), for the FOV option and the window's shape. */
    public NearPlane m_167684_() {
        Minecraft mc = Minecraft.m_91087_();
        // A window height of zero is treated as one here, where the game divides by the height as
        // it is.
        double aspect = (double) mc.m_91268_().m_85441_() / Math.max(1, mc.m_91268_().m_85442_());
        double h = Math.tan(Math.toRadians(mc.f_91066_.m_231837_().m_231551_()) / 2.0) * 0.05;
        double w = h * aspect;
        Vec3 forward = new Vec3(forwards.x(), forwards.y(), forwards.z()).m_82490_(0.05);
        Vec3 l = new Vec3(left.x(), left.y(), left.z()).m_82490_(w);
        Vec3 u = new Vec3(up.x(), up.y(), up.z()).m_82490_(h);
        return new NearPlane(forward.m_82549_(u).m_82549_(l), forward.m_82549_(u).m_82546_(l),
                forward.m_82546_(u).m_82549_(l), forward.m_82546_(u).m_82546_(l), left, up);
    }

    public static class NearPlane {
        private final Vec3 topLeft, topRight, bottomLeft, bottomRight;

        NearPlane(Vec3 topLeft, Vec3 topRight, Vec3 bottomLeft, Vec3 bottomRight, Vector3f left, Vector3f up) {
            this.topLeft = topLeft;
            this.topRight = topRight;
            this.bottomLeft = bottomLeft;
            this.bottomRight = bottomRight;
        }

        /** The point at (x, y) on the plane, -1..1 from right to left and bottom to top. */
        public Vec3 m_167695_(float x, float y) {
            Vec3 center = topLeft.m_82549_(bottomRight).m_82490_(0.5);
            Vec3 horizontal = topLeft.m_82546_(topRight).m_82490_(0.5 * x);
            Vec3 vertical = topLeft.m_82546_(bottomLeft).m_82490_(0.5 * y);
            return center.m_82549_(horizontal).m_82549_(vertical);
        }
    }
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    public Quaternionf m_253121_() { return rotation; }
    public boolean m_90594_() { return detached; }
    public Vector3f m_253058_() { return forwards; }
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }

    /** What the eye is in: water or lava from the fluid at the camera's block, else nothing. */
    public FogType m_167685_() {
        if (!initialized || level == null) return FogType.NONE;
        var fluid = level.m_6425_(blockPosition);
        if (fluid.m_76178_()) return FogType.NONE;
        // Any other fluid counts as lava, and water counts at any height in the block; the game
        // only counts water below its surface and also reports powder snow.
        return fluid.m_205070_(net.minecraft.tags.FluidTags.f_13131_) ? FogType.WATER : FogType.LAVA;
    }
}
