package com.velvarix.client.cinema;

import com.velvarix.entity.CinemaRigEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Vector3f;

/**
 * Draws a cinema rig entity: the procedural ocean or rain, a prop's mesh, or a lifted rig at its
 * pose on the stage -- as its baked mesh if it has one, else as its carried blocks one by one.
 * Light is sampled where each piece sits on the stage.
 */
public class CinemaRigRenderer extends EntityRenderer<CinemaRigEntity>
{
    private final CinemaRigs.Pose pose = new CinemaRigs.Pose();
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
    // Rigs share one instance, so the per-block light cache is kept and only cleared per render.
    private final Long2IntOpenHashMap lightCache = new Long2IntOpenHashMap();
    private final Vector3f vec = new Vector3f();
    private final float[] propPose = new float[9];

    public CinemaRigRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        // No shadow is drawn under a rig; its pieces are posed away from the entity's own
        // position.
        this.f_114477_ = 0.0F;
    }

    /**
     * Always drawn: the pieces sit at stage poses far from the entity's box, so culling by that
     * box would drop visible geometry.
     */
    @Override
    public boolean m_5523_(CinemaRigEntity e, Frustum frustum, double cx, double cy, double cz)
    {
        return true;
    }

    @Override
    public void m_7392_(CinemaRigEntity e, float yaw, float partial, PoseStack pose, MultiBufferSource buf, int light)
    {
        // With no script running there is nothing to pose against, so nothing is drawn.
        CinemaScript s = Cinema.script();
        if (s == null) return;
        float t = Cinema.time(partial);

        // Procedural specials draw themselves.
        switch (e.special)
        {
            case "ocean" -> { CinemaOcean.render(e, pose, buf, t); return; }
            case "rain"  -> { CinemaRain.render(e, pose, buf, t); return; }
        }

        // A prop is drawn from its own pose, not from a rig's.
        if (e.prop instanceof CinemaScript.Prop p)
        {
            prop(e, p, pose, buf, t, light);
            return;
        }

        CinemaRigs.Lifted l = CinemaRigs.lifted(e.rigId);
        if (l == null) return;
        Minecraft mc = Minecraft.m_91087_();
        BlockPos origin = Cinema.origin();
        CinemaRigs.pose(l.rig, t, this.pose);

        double ex = e.m_20185_(), ey = e.m_20186_(), ez = e.m_20189_();
        pose.m_85836_();
        // The stack starts at the entity's interpolated position, so subtracting it turns the
        // stage pose into an entity-relative offset.
        pose.m_85837_(origin.m_123341_() + this.pose.x - ex, origin.m_123342_() + this.pose.y - ey, origin.m_123343_() + this.pose.z - ez);
        pose.m_252781_(this.pose.rot);

        if (l.mesh != null)
        {
            // The model's own rest heading and scale apply after the rig rotation, matching the
            // order in modelToStage so the light lookups land where the vertices do.
            pose.m_252781_(Axis.f_252436_.m_252977_(-l.rig.yaw0));
            pose.m_85841_(l.rig.scale, l.rig.scale, l.rig.scale);
            // Each vertex reads the light at its stage position, cached per block.
            this.lightCache.clear();
            l.mesh.render(pose, buf, (x, y, z) ->
            {
                CinemaRigs.modelToStage(l.rig, this.pose, x, y, z, this.vec);
                this.at.m_122169_(origin.m_123341_() + this.vec.x, origin.m_123342_() + this.vec.y, origin.m_123343_() + this.vec.z);
                long k = this.at.m_121878_();
                // Packed light is never negative, so -1 marks an absent key without a separate
                // containsKey lookup.
                int got = this.lightCache.getOrDefault(k, -1);
                if (got < 0)
                {
                    got = LevelRenderer.m_109541_(mc.f_91073_, this.at);
                    this.lightCache.put(k, got);
                }
                return got;
            }, t, 1.0F);
            pose.m_85849_();
            return;
        }

        BlockRenderDispatcher blocks = mc.m_91289_();
        for (int i = 0; i < l.states.size(); i++)
        {
            BlockState st = l.states.get(i);
            float[] o = l.local.get(i);

            // Read the light where this block will paint, not at the entity's own feet.
            this.vec.set(o[0] + 0.5F, o[1] + 0.5F, o[2] + 0.5F);
            this.pose.rot.transform(this.vec);
            this.at.m_122169_(origin.m_123341_() + this.pose.x + this.vec.x, origin.m_123342_() + this.pose.y + this.vec.y, origin.m_123343_() + this.pose.z + this.vec.z);
            int packed = LevelRenderer.m_109541_(mc.f_91073_, this.at);

            pose.m_85836_();
            pose.m_252880_(o[0], o[1], o[2]);
            // No rig rotation is applied per block here; the rotation pushed once above already
            // covers every block offset.
            blocks.renderSingleBlock(st, pose, buf, packed, OverlayTexture.f_118083_, ModelData.EMPTY, null);
            pose.m_85849_();
        }
        // Pops the rig-level push; the mesh path pops it itself before returning early.
        pose.m_85849_();
    }

    /**
     * A prop's mesh, drawn at the prop's own pose at {@code t}.
     */
    private void prop(CinemaRigEntity e, CinemaScript.Prop p, PoseStack pose, MultiBufferSource buf, float t, int light)
    {
        CinemaMesh mesh = CinemaMesh.get(p.what);
        if (mesh == null) return;

        BlockPos origin = Cinema.origin();
        CinemaProps.meshPose(p, t, this.propPose);

        pose.m_85836_();
        // move from the entity's position to where the prop's pose puts it
        pose.m_85837_(origin.m_123341_() + this.propPose[0] - e.m_20185_(), origin.m_123342_() + this.propPose[1] - e.m_20186_(), origin.m_123343_() + this.propPose[2] - e.m_20189_());
        // Yaw is negated to turn heading degrees into a rotation about +Y, as for rigs; pitch then
        // roll follow in that order.
        pose.m_252781_(Axis.f_252436_.m_252977_(-this.propPose[3]));
        pose.m_252781_(Axis.f_252529_.m_252977_(this.propPose[4]));
        pose.m_252781_(Axis.f_252403_.m_252977_(this.propPose[5]));
        pose.m_85841_(this.propPose[6], this.propPose[7], this.propPose[8]);

        // Light is read just above the prop's base; a "glow" value raises its block light to at least that.
        int glow = p.extra.has("glow") ? p.extra.get("glow").getAsInt() : 0;
        int lit = LevelRenderer.m_109541_(Minecraft.m_91087_().f_91073_,
            BlockPos.m_274561_(origin.m_123341_() + this.propPose[0], origin.m_123342_() + this.propPose[1] + 0.3, origin.m_123343_() + this.propPose[2]));
        // The low 16 bits hold block light in steps of 16, so glow 10 becomes 160; sky light in
        // the high bits is kept. Example: lit block light 48 and glow 10 give 160.
        int packed = glow > 0 ? (Math.max(lit & 0xFFFF, glow << 4) | lit & ~0xFFFF) : lit;
        // One packed value serves every vertex, as a prop is lit as a whole.
        mesh.render(pose, buf, (x, y, z) -> packed, t, 1.0F);
        pose.m_85849_();
    }

    @Override
    public ResourceLocation m_5478_(CinemaRigEntity e)
    {
        return InventoryMenu.f_39692_;
    }
}
