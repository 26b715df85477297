// Stand-in for the host: net.minecraft.client.renderer.entity.HumanoidMobRenderer, a mob renderer with held items.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        // Only the held-item layer is added here; the real renderer also adds head and elytra
        // layers.
        m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }
}
