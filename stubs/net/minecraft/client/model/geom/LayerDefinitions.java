// Stand-in for the host: net.minecraft.client.model.geom.LayerDefinitions, the meshes of the vanilla layers the mod bakes, plus Forge's registered ones.
package net.minecraft.client.model.geom;

import com.google.common.collect.ImmutableMap;
import java.util.Map;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

public class LayerDefinitions {
    private static final String[] LEGS = {"right_hind_leg", "left_hind_leg", "right_middle_hind_leg", "left_middle_hind_leg",
            "right_middle_front_leg", "left_middle_front_leg", "right_front_leg", "left_front_leg"};

    /**
     * Only the layers put below, plus Forge's, are built here, and the map is returned as it is;
     * the game builds every vanilla layer and throws an IllegalStateException naming any known
     * layer that has no definition.
     */
    public static Map<ModelLayerLocation, LayerDefinition> m_171110_() {
        ImmutableMap.Builder<ModelLayerLocation, LayerDefinition> b = ImmutableMap.builder();
        LayerDefinition humanoid = LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64);
        b.put(ModelLayers.f_171162_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        b.put(ModelLayers.f_171166_, LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        // The drowned layer here is the plain humanoid mesh; the game's drowned layer replaces the
        // left arm and left leg with its own boxes.
        b.put(ModelLayers.f_171136_, humanoid);
        b.put(ModelLayers.f_171236_, skeleton());
        b.put(ModelLayers.f_171154_, squid());
        b.put(ModelLayers.f_171175_, ravager());
        b.put(ModelLayers.f_171183_, guardian());
        b.put(layer("elder_guardian"), guardian());
        b.put(ModelLayers.f_171245_, spider());
        b.put(ModelLayers.f_233548_, warden());
        b.put(layer("dolphin"), dolphin());
        net.minecraftforge.client.ForgeHooksClient.loadLayerDefinitions(b);
        return b.build();
    }

    static ModelLayerLocation layer(String name) {
        return new ModelLayerLocation(new ResourceLocation("minecraft", name), "main");
    }

    private static LayerDefinition skeleton() {
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F);
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171481_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171419_(-5.0F, 2.0F, 0.0F));
        root.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(40, 16).m_171480_().m_171481_(-1.0F, -2.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171419_(5.0F, 2.0F, 0.0F));
        root.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171419_(-2.0F, 12.0F, 0.0F));
        root.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(0, 16).m_171480_().m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 12.0F, 2.0F),
                PartPose.m_171419_(2.0F, 12.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static LayerDefinition ravager() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition neck = root.m_171599_("neck", CubeListBuilder.m_171558_().m_171514_(68, 73).m_171481_(-5.0F, -1.0F, -18.0F, 10.0F, 10.0F, 18.0F),
                PartPose.m_171419_(0.0F, -7.0F, 5.5F));
        PartDefinition head = neck.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-8.0F, -20.0F, -14.0F, 16.0F, 20.0F, 16.0F),
                PartPose.m_171419_(0.0F, 16.0F, -17.0F));
        head.m_171599_("mouth", CubeListBuilder.m_171558_().m_171514_(0, 36).m_171481_(-8.0F, 0.0F, -16.0F, 16.0F, 3.0F, 16.0F),
                PartPose.m_171419_(0.0F, -2.0F, 2.0F));
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 55).m_171481_(-7.0F, -10.0F, -7.0F, 14.0F, 16.0F, 20.0F),
                PartPose.m_171423_(0.0F, 1.0F, 2.0F, (float) Math.PI / 2F, 0.0F, 0.0F));
        CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(96, 0).m_171481_(-4.0F, 0.0F, -4.0F, 8.0F, 37.0F, 8.0F);
        root.m_171599_("right_hind_leg", leg, PartPose.m_171419_(-8.0F, -13.0F, 18.0F));
        root.m_171599_("left_hind_leg", leg, PartPose.m_171419_(8.0F, -13.0F, 18.0F));
        root.m_171599_("right_front_leg", leg, PartPose.m_171419_(-8.0F, -13.0F, -5.0F));
        root.m_171599_("left_front_leg", leg, PartPose.m_171419_(8.0F, -13.0F, -5.0F));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    private static LayerDefinition warden() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition bone = root.m_171599_("bone", CubeListBuilder.m_171558_(), PartPose.m_171419_(0.0F, 24.0F, 0.0F));
        PartDefinition body = bone.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-9.0F, -13.0F, -4.0F, 18.0F, 21.0F, 11.0F),
                PartPose.m_171419_(0.0F, -21.0F, 0.0F));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 32).m_171481_(-8.0F, -16.0F, -5.0F, 16.0F, 16.0F, 10.0F),
                PartPose.m_171419_(0.0F, -13.0F, 0.0F));
        head.m_171599_("right_tendril", CubeListBuilder.m_171558_().m_171514_(52, 32).m_171481_(-16.0F, -13.0F, 0.0F, 16.0F, 16.0F, 0.0F),
                PartPose.m_171419_(-8.0F, -12.0F, 0.0F));
        head.m_171599_("left_tendril", CubeListBuilder.m_171558_().m_171514_(58, 0).m_171481_(0.0F, -13.0F, 0.0F, 16.0F, 16.0F, 0.0F),
                PartPose.m_171419_(8.0F, -12.0F, 0.0F));
        body.m_171599_("right_arm", CubeListBuilder.m_171558_().m_171514_(44, 50).m_171481_(-4.0F, 0.0F, -4.0F, 8.0F, 28.0F, 8.0F),
                PartPose.m_171419_(-13.0F, -13.0F, 1.0F));
        body.m_171599_("left_arm", CubeListBuilder.m_171558_().m_171514_(0, 58).m_171481_(-4.0F, 0.0F, -4.0F, 8.0F, 28.0F, 8.0F),
                PartPose.m_171419_(13.0F, -13.0F, 1.0F));
        bone.m_171599_("right_leg", CubeListBuilder.m_171558_().m_171514_(76, 48).m_171481_(-3.1F, 0.0F, -3.0F, 6.0F, 13.0F, 6.0F),
                PartPose.m_171419_(-5.9F, -13.0F, 0.0F));
        bone.m_171599_("left_leg", CubeListBuilder.m_171558_().m_171514_(76, 76).m_171481_(-2.9F, 0.0F, -3.0F, 6.0F, 13.0F, 6.0F),
                PartPose.m_171419_(5.9F, -13.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    private static LayerDefinition spider() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(32, 4).m_171481_(-4.0F, -4.0F, -8.0F, 8.0F, 8.0F, 8.0F),
                PartPose.m_171419_(0.0F, 15.0F, -3.0F));
        root.m_171599_("body0", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F),
                PartPose.m_171419_(0.0F, 15.0F, 0.0F));
        root.m_171599_("body1", CubeListBuilder.m_171558_().m_171514_(0, 12).m_171481_(-5.0F, -4.0F, -6.0F, 10.0F, 8.0F, 12.0F),
                PartPose.m_171419_(0.0F, 15.0F, 9.0F));
        for (int i = 0; i < 8; i++) {
            boolean right = i % 2 == 0;
            CubeListBuilder leg = CubeListBuilder.m_171558_().m_171514_(18, 0)
                    .m_171481_(right ? -15.0F : -1.0F, -1.0F, -1.0F, 16.0F, 2.0F, 2.0F);
            root.m_171599_(LEGS[i], leg, PartPose.m_171419_(right ? -4.0F : 4.0F, 15.0F, 2.0F - (i / 2) * 1.0F));
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static LayerDefinition squid() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-6.0F, -8.0F, -6.0F, 12.0F, 16.0F, 12.0F),
                PartPose.m_171419_(0.0F, 8.0F, 0.0F));
        CubeListBuilder tentacle = CubeListBuilder.m_171558_().m_171514_(48, 0).m_171481_(-1.0F, 0.0F, -1.0F, 2.0F, 18.0F, 2.0F);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI * 2.0 / 8.0;
            float x = (float) Math.cos(angle) * 5.0F;
            float z = (float) Math.sin(angle) * 5.0F;
            float yRot = (float) (i * Math.PI * -2.0 / 8.0 + Math.PI / 2.0);
            root.m_171599_("tentacle" + i, tentacle, PartPose.m_171423_(x, 15.0F, z, 0.0F, yRot, 0.0F));
        }
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    private static LayerDefinition guardian() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition head = root.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-6.0F, 10.0F, -8.0F, 12.0F, 12.0F, 16.0F), PartPose.f_171404_);
        CubeListBuilder spike = CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-1.0F, -4.5F, -1.0F, 2.0F, 9.0F, 2.0F);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI * 2.0 / 12.0;
            head.m_171599_("spike" + i, spike, PartPose.m_171423_((float) Math.cos(a) * 7.0F, 16.0F + (float) Math.sin(a) * 7.0F,
                    (i % 3 - 1) * 7.0F, 0.0F, 0.0F, (float) a));
        }
        head.m_171599_("eye", CubeListBuilder.m_171558_().m_171514_(8, 0).m_171481_(-1.0F, 15.0F, 0.0F, 2.0F, 2.0F, 1.0F),
                PartPose.m_171419_(0.0F, 0.0F, -8.25F));
        PartDefinition tail0 = head.m_171599_("tail0", CubeListBuilder.m_171558_().m_171514_(40, 0)
                .m_171481_(-2.0F, 14.0F, 7.0F, 4.0F, 4.0F, 8.0F), PartPose.f_171404_);
        PartDefinition tail1 = tail0.m_171599_("tail1", CubeListBuilder.m_171558_().m_171514_(0, 54)
                .m_171481_(0.0F, 14.0F, 0.0F, 3.0F, 3.0F, 7.0F), PartPose.m_171419_(-1.5F, 0.5F, 14.0F));
        tail1.m_171599_("tail2", CubeListBuilder.m_171558_().m_171514_(41, 32).m_171481_(0.0F, 14.0F, 0.0F, 2.0F, 2.0F, 6.0F)
                .m_171514_(25, 19).m_171481_(1.0F, 10.5F, 3.0F, 1.0F, 9.0F, 9.0F), PartPose.m_171419_(0.5F, 0.5F, 6.0F));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    private static LayerDefinition dolphin() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_().m_171514_(22, 0)
                .m_171481_(-4.0F, -7.0F, 0.0F, 8.0F, 7.0F, 13.0F), PartPose.m_171419_(0.0F, 22.0F, -5.0F));
        body.m_171599_("back_fin", CubeListBuilder.m_171558_().m_171514_(51, 0).m_171481_(-0.5F, 0.0F, 8.0F, 1.0F, 4.0F, 5.0F),
                PartPose.m_171430_((float) Math.PI / 3F, 0.0F, 0.0F));
        body.m_171599_("left_fin", CubeListBuilder.m_171558_().m_171514_(48, 20).m_171481_(-0.5F, -4.0F, 0.0F, 1.0F, 4.0F, 7.0F),
                PartPose.m_171423_(2.0F, -2.0F, 4.0F, (float) Math.PI / 3F, 0.0F, 2.0943952F));
        body.m_171599_("right_fin", CubeListBuilder.m_171558_().m_171514_(48, 20).m_171481_(-0.5F, -4.0F, 0.0F, 1.0F, 4.0F, 7.0F),
                PartPose.m_171423_(-2.0F, -2.0F, 4.0F, (float) Math.PI / 3F, 0.0F, -2.0943952F));
        PartDefinition tail = body.m_171599_("tail", CubeListBuilder.m_171558_().m_171514_(0, 19)
                .m_171481_(-2.0F, -2.5F, 0.0F, 4.0F, 5.0F, 11.0F), PartPose.m_171423_(0.0F, -2.5F, 11.0F, -0.10471976F, 0.0F, 0.0F));
        tail.m_171599_("tail_fin", CubeListBuilder.m_171558_().m_171514_(19, 20).m_171481_(-5.0F, -0.5F, 0.0F, 10.0F, 1.0F, 6.0F),
                PartPose.m_171419_(0.0F, 0.0F, 9.0F));
        PartDefinition head = body.m_171599_("head", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-4.0F, -3.0F, -3.0F, 8.0F, 7.0F, 6.0F), PartPose.m_171419_(0.0F, -4.0F, -3.0F));
        head.m_171599_("nose", CubeListBuilder.m_171558_().m_171514_(0, 13).m_171481_(-1.0F, 2.0F, -7.0F, 2.0F, 2.0F, 4.0F),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
