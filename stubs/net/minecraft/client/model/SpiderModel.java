// Stand-in for the host: net.minecraft.client.model.SpiderModel, the eight-legged model.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public class SpiderModel<T extends Entity> extends HierarchicalModel<T> {
    private static final String[] LEGS = {"right_hind_leg", "left_hind_leg", "right_middle_hind_leg", "left_middle_hind_leg",
            "right_middle_front_leg", "left_middle_front_leg", "right_front_leg", "left_front_leg"};
    private final ModelPart root;
    private final ModelPart head;
    private final ModelPart[] legs = new ModelPart[8];

    public SpiderModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
        for (int i = 0; i < 8; i++) legs[i] = root.m_171324_(LEGS[i]);
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    @Override
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
        for (int i = 0; i < 8; i++) {
            int pair = i / 2;
            float side = i % 2 == 0 ? 1.0F : -1.0F;
            float spread = (float) Math.PI / 4F * (pair == 0 || pair == 3 ? 1.0F : 0.74F);
            float stride = -(float) Math.cos(limbSwing * 0.6662F * 2.0F + pair * (float) Math.PI / 2F) * 0.4F * limbSwingAmount;
            float lift = Math.abs((float) Math.sin(limbSwing * 0.6662F + pair * (float) Math.PI / 2F) * 0.4F) * limbSwingAmount;
            legs[i].f_104205_ = side * (-spread + lift);
            legs[i].f_104204_ = side * ((float) Math.PI / 8F * (1.5F - pair) + stride);
        }
    }
}
