// Stand-in for the host: net.minecraft.client.model.GuardianModel, the guardian's head with eye, spikes and tail.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Guardian;

public class GuardianModel extends HierarchicalModel<Guardian> {
    private final ModelPart root;
    private final ModelPart head;

    public GuardianModel(ModelPart root) {
        this.root = root;
        this.head = root.m_171324_("head");
    }

    @Override
    public ModelPart m_142109_() {
        return root;
    }

    /**
     * Only turns the head here; vanilla also animates spikes, eye and tail.
     */
    @Override
    public void m_6973_(Guardian entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180F);
        head.f_104203_ = headPitch * ((float) Math.PI / 180F);
    }
}
