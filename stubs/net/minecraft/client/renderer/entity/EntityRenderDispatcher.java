// Stand-in for the host: net.minecraft.client.renderer.entity.EntityRenderDispatcher, finds each entity's renderer and runs it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class EntityRenderDispatcher implements ResourceManagerReloadListener {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private Level level;
    Camera camera;
    private Quaternionf cameraOrientation = new Quaternionf();
    Entity crosshairPickEntity;
    private ItemInHandRenderer itemInHandRenderer;
    private boolean loaded;
    private boolean shouldRenderShadow = true;
    private boolean renderHitBoxes;

    /** Renderers are made from the registered providers the first time one is needed (or on reload). */
    private void ensureLoaded() {
        if (!loaded) m_6213_(Minecraft.m_91087_().m_91098_());
    }

    /** The renderer for the entity's type (players: by skin model); typed as the caller's variable wants it. */
    @SuppressWarnings("unchecked")
    public <T extends Entity, R extends EntityRenderer<? super T>> R m_114382_(T entity) {
        ensureLoaded();
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (R) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (R) renderers.get(entity.m_6095_());
    }

    public void m_114408_(Level level, Camera camera, Entity crosshairPickEntity) {
        this.level = level;
        this.camera = camera;
        this.cameraOrientation = camera.m_253121_();
        this.crosshairPickEntity = crosshairPickEntity;
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTicks,
                                            PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) return;
        Vec3 offset = renderer.m_7860_(entity, partialTicks);
        pose.m_85836_();
        pose.m_85837_(x + offset.f_82479_, y + offset.f_82480_, z + offset.f_82481_);
        // Only the renderer's own drawing runs here, so the shadow and hit-box flags change
        // nothing drawn; the real dispatcher also draws fire, the shadow and hit boxes, and
        // reports a crash if drawing throws.
        renderer.m_7392_(entity, yaw, partialTicks, pose, buffers, light);
        pose.m_85849_();
    }

    public <E extends Entity> int getPackedLightCoords(E entity, float partialTicks) {
        return m_114382_(entity).m_114505_(entity, partialTicks);
    }

    public double m_114471_(Entity entity) {
        return camera.m_90583_().m_82531_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
    }

    public ItemInHandRenderer m_234586_() {
        // This is made on first call here; the real dispatcher receives it when it is constructed.
        if (itemInHandRenderer == null) {
            itemInHandRenderer = new ItemInHandRenderer(Minecraft.m_91087_(), this, Minecraft.m_91087_().m_91291_());
        }
        return itemInHandRenderer;
    }

    public void m_114468_(boolean shadow) {
        this.shouldRenderShadow = shadow;
    }

    public void m_114473_(boolean hitBoxes) {
        this.renderHitBoxes = hitBoxes;
    }

    public boolean m_114377_() {
        return renderHitBoxes;
    }

    @Override
    public void m_6213_(ResourceManager manager) {
        Minecraft mc = Minecraft.m_91087_();
        loaded = true;
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, mc.m_91291_(),
                mc.m_91289_(), m_234586_(), manager, mc.m_167973_(), mc.f_91062_);
        this.renderers = EntityRenderers.m_174049_(context);
        this.playerRenderers = EntityRenderers.m_174051_(context);
        net.minecraftforge.fml.ModLoader.get().postEvent(
                new net.minecraftforge.client.event.EntityRenderersEvent.AddLayers(renderers, playerRenderers, context));
    }
}
