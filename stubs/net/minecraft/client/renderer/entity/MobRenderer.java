// Stand-in for the host: net.minecraft.client.renderer.entity.MobRenderer, the living renderer for mobs.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Mob;

/**
 * No leash is drawn here, unlike the real renderer, which draws a leashed mob's lead to its
 * holder.
 */
public abstract class MobRenderer<T extends Mob, M extends EntityModel<T>> extends LivingEntityRenderer<T, M> {
    public MobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    @Override
    protected boolean m_6512_(T entity) {
        return super.m_6512_(entity) && (entity.m_20151_() || entity == f_114476_.crosshairPickEntity);
    }
}
