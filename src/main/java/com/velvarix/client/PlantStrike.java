package com.velvarix.client;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * When an attack targets a non-air block without collision, such as a plant,
 * strike the nearest living entity along the same ray instead, as long as it
 * is within reach and not behind a solid block.
 *
 * <p>
 * Entity boxes are widened by a small grace margin so a target just beside
 * the ray still counts.
 * </p>
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "velvarix")
public final class PlantStrike {
    private static final double GRACE = 0.3D;

    private PlantStrike() {
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack())
            return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91072_ == null)
            return;

        if (!(mc.f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK))
            return;
        BlockState state = mc.f_91073_.m_8055_(block.m_82425_());
        // Only a block with an empty collision shape that is not air continues. Solid blocks keep
        // the normal block hit.
        if (!state.m_60812_(mc.f_91073_, block.m_82425_()).m_83281_() || state.m_60795_())
            return;

        double reach = mc.f_91072_.m_105286_();
        Vec3 eye = mc.f_91074_.m_20299_(1.0F);
        Vec3 view = mc.f_91074_.m_20252_(1.0F);
        Vec3 end = eye.m_82549_(view.m_82490_(reach));
        // The ray is cut at the first colliding block, so an entity behind a wall is never chosen.
        BlockHitResult wall = mc.f_91073_.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (wall.m_6662_() == HitResult.Type.BLOCK)
            end = wall.m_82450_();

        // The sweep covers the whole reach path, grown by 1 on each side, as a coarse pre-filter
        // before the exact ray test.
        AABB sweep = mc.f_91074_.m_20191_().m_82369_(view.m_82490_(reach)).m_82400_(1.0D);
        Entity target = null;
        // Comparing squared distances avoids a square root: with reach 4.5, only hits closer than
        // 20.25 squared units count.
        double nearest = reach * reach;
        for (Entity candidate : mc.f_91073_.m_6249_(mc.f_91074_, sweep,
                other -> other instanceof LivingEntity && other.m_6087_()
                        && !other.m_5833_() && other.m_6084_())) {
            Optional<Vec3> edge = candidate.m_20191_()
                    .m_82400_(candidate.m_6143_() + GRACE)
                    .m_82371_(eye, end);
            if (edge.isEmpty())
                continue;
            double distance = eye.m_82557_(edge.get());
            if (distance < nearest) {
                nearest = distance;
                target = candidate;
            }
        }
        if (target == null)
            return;

        // Attack the chosen entity and cancel the block hit, keeping the swing.
        mc.f_91077_ = new EntityHitResult(target);
        mc.f_91072_.m_105223_(mc.f_91074_, target);
        event.setSwingHand(true);
        // Cancelling stops the vanilla block attack, and setSwingHand keeps the arm animation.
        event.setCanceled(true);
    }
}
