// Stand-in for the host: net.minecraft.client.model.DolphinModel, body with fins, tail and head.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class DolphinModel<T extends Entity> extends HierarchicalModel<T> {
    private final ModelPart root;
    private final ModelPart body;
    private final ModelPart tail;
    private final ModelPart tailFin;

    public DolphinModel(ModelPart root) {
        this.root = root;
        this.body = root.m_171324_("body");
        this.tail = body.m_171324_("tail");
        this.tailFin = tail.m_171324_("tail_fin");
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        body.f_104203_ = headPitch * ((float) Math.PI / 180F);
        body.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        // Tail and fin always swing here; vanilla swings them, and bobs the body, only while
        // moving.
        tail.f_104203_ = -0.1F * (float) Math.cos(ageInTicks * 0.3F);
        tailFin.f_104203_ = -0.2F * (float) Math.cos(ageInTicks * 0.3F);
    }
}
