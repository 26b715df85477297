/*
 * Builds scuba armour geometry in code and turns it into per-slot humanoid models. The static
 * layer builders (head, body, bodyTank, legs, boots) describe boxes on a shared 64 by 64 texture,
 * with bodyTank adding a tank rig to the same jacket that body uses. The model method later bakes
 * those layers from the client's entity model set and places only the pieces for one equipment
 * slot into a humanoid skeleton. The baked results are cached per slot and tank flag until reset
 * clears them.
 */
package com.velvarix.client.render;

import com.velvarix.VelvaRix;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Scuba gear armor models built in code, all on one 64x64 texture: mask,
 * jacket with sleeves (plain or with a tank rig on the back), legs and boots.
 */
@OnlyIn(Dist.CLIENT)
public final class ScubaModels {

    /**
     * Each location pairs a mod-namespaced id with the layer name "main"; the same constants are
     * used to bake the parts in build.
     */
    public static final ModelLayerLocation HEAD = layer("scuba_head");
    public static final ModelLayerLocation BODY = layer("scuba_body");
    public static final ModelLayerLocation BODY_TANK = layer("scuba_body_tank");
    public static final ModelLayerLocation LEGS = layer("scuba_legs");
    public static final ModelLayerLocation BOOTS = layer("scuba_boots");

    private ScubaModels() {}

    private static ModelLayerLocation layer(String path) {
        return new ModelLayerLocation(VelvaRix.id(path), "main");
    }

    /**
     * Sets the texture origin u, v, then adds one box with its minimum corner at the given origin
     * and the given size, with zero deformation. It returns the same builder so calls can be
     * chained.
     */
    private static CubeListBuilder box(CubeListBuilder cubes, int u, int v,
            float originX, float originY, float originZ, float width, float height, float depth) {
        return cubes.m_171514_(u, v).m_171488_(originX, originY, originZ, width, height, depth, new CubeDeformation(0));
    }

    // ---------------------------------------------------------------- head --

    public static LayerDefinition head() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        // Outer shell spans -5 to 5 on x and z and -9 to 1 on y.
        box(cubes, 0, 0, -5.0f, -9.0f, -5.0f, 10.0f, 10.0f, 10.0f);
        // The mask spans z -6 to -5, so its back face touches the front face of the shell at z -5.
        box(cubes, 40, 11, -4.0f, -8.0f, -6.0f, 8.0f, 8.0f, 1.0f); // mask
        mesh.m_171576_().m_171599_(
                "Head", cubes, PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // --------------------------------------------------------------- chest --

    private static CubeListBuilder jacket() {
        CubeListBuilder cubes = CubeListBuilder.m_171558_();
        // The jacket spans -4.5 to 4.5 on x and 0 to 12 on y, and its back face is at z 2.5, which
        // is where the detail boxes below start.
        box(cubes, 0, 6, -4.5f, 0.0f, -2.5f, 9.0f, 12.0f, 5.0f); // jacket
        // detail on the back of the jacket
        box(cubes, 44, 61, -2.5f, 0.0f, 2.5f, 5.0f, 1.0f, 2.0f);
        box(cubes, 42, 59, -2.5f, 1.0f, 2.5f, 5.0f, 1.0f, 4.0f);
        box(cubes, 28, 0, -1.5f, 2.0f, 3.5f, 3.0f, 1.0f, 3.0f);
        return cubes;
    }

    // The jacket with the tank rig added, plus sleeves.
    public static LayerDefinition bodyTank() {
        MeshDefinition mesh = new MeshDefinition();
        CubeListBuilder cubes = jacket();
        // Each row is eight floats in the order of the column header; U and V are stored as floats
        // so that one array can hold the whole row.
        float[][] boxes = {
                // U,  V,  x,      y,     z,     wide,  tall, deep
                {  0,  35, -4.9f,  3.4f,  2.85f, 4.2f,  9.1f, 4.2f},
                { 18,  35, -4.2f,  2.7f,  3.55f, 2.8f,  0.7f, 2.8f},
                { 18,  35,  1.4f,  2.7f,  3.55f, 2.8f,  0.7f, 2.8f},
                { 18,  35,  1.4f, 12.5f,  3.55f, 2.8f,  0.7f, 2.8f},
                { 18,  35, -4.2f, 12.5f,  3.55f, 2.8f,  0.7f, 2.8f},
                {  0,  35,  0.7f,  3.4f,  2.85f, 4.2f,  9.1f, 4.2f},
                { 26,  45,  4.9f,  5.5f,  2.85f, 0.35f, 0.7f, 4.55f},
                { 26,  45,  0.35f, 5.5f,  2.5f,  0.35f, 0.7f, 4.55f},
                { 18,  40,  0.7f,  5.5f,  2.5f,  4.55f, 0.7f, 0.35f},
                { 18,  40,  0.35f, 5.5f,  7.05f, 4.55f, 0.7f, 0.35f},
                { 18,  40,  0.7f,  9.7f,  2.5f,  4.55f, 0.7f, 0.35f},
                { 18,  40,  0.35f, 9.7f,  7.05f, 4.55f, 0.7f, 0.35f},
                { 26,  45,  0.35f, 9.7f,  2.5f,  0.35f, 0.7f, 4.55f},
                { 26,  45,  4.9f,  9.7f,  2.85f, 0.35f, 0.7f, 4.55f},
                { 26,  45, -0.7f,  9.7f,  2.85f, 0.35f, 0.7f, 4.55f},
                { 18,  40, -4.9f,  9.7f,  2.5f,  4.55f, 0.7f, 0.35f},
                { 18,  40, -5.25f, 9.7f,  7.05f, 4.55f, 0.7f, 0.35f},
                { 26,  45, -5.25f, 9.7f,  2.5f,  0.35f, 0.7f, 4.55f},
                { 26,  45, -5.25f, 5.5f,  2.5f,  0.35f, 0.7f, 4.55f},
                { 18,  40, -4.9f,  5.5f,  2.5f,  4.55f, 0.7f, 0.35f},
                { 18,  40, -5.25f, 5.5f,  7.05f, 4.55f, 0.7f, 0.35f},
                { 26,  45, -0.7f,  5.5f,  2.85f, 0.35f, 0.7f, 4.55f},
                { 17,  42, -1.55f, 3.0f,  3.4f,  3.1f,  2.5f, 3.1f},
        };
        // The two tanks are mirror images: x -4.9 plus 4.2 ends at -0.7, and the other starts at
        // 0.7 and ends at 4.9. Each is 9.1 tall from y 3.4, so it ends at 12.5. The 0.7-tall caps
        // at y 2.7 and 12.5 therefore sit just above and just below each tank. The thin boxes at y
        // 5.5 and 9.7 form two bands around each tank.
        for (float[] box : boxes) {
            // The texture coordinates are whole numbers in the table, so the casts to int lose
            // nothing.
            box(cubes, (int) box[0], (int) box[1], box[2], box[3], box[4], box[5], box[6], box[7]);
        }
        mesh.m_171576_().m_171599_("Body", cubes, PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        // Sleeves are added to the root and not to Body, so they are separate parts that build can
        // hand to the arm slots.
        arms(mesh.m_171576_());
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // --------------------------------------------------------------- arms ----

    private static void arms(PartDefinition root) {
        // jacket sleeves
        root.m_171599_("RightArm",
                box(CubeListBuilder.m_171558_(), 36, 6, -3.0f, -2.15f, -2.65f, 5.0f, 12.25f, 5.0f),
                PartPose.m_171419_(-5.5f, 2.0f, 0.0f));
        // The sleeve pivots sit at x plus and minus 5.5; the right box spans -3 to 2 and the left
        // spans -2 to 3, so the two sleeves mirror each other about the body centre.
        root.m_171599_("LeftArm",
                box(CubeListBuilder.m_171558_(), 36, 6, -2.0f, -2.15f, -2.65f, 5.0f, 12.25f, 5.0f),
                PartPose.m_171419_(5.5f, 2.0f, 0.0f));
    }

    public static LayerDefinition body() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_(
                "Body", jacket(), PartPose.m_171419_(0.0f, 0.0f, 0.0f));
        arms(mesh.m_171576_());
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // ----------------------------------------------------------------- legs --

    public static LayerDefinition legs() {
        MeshDefinition mesh = new MeshDefinition();
        // Both legs pivot at y 12 and x plus or minus 1.9, with boxes 10 tall down from the pivot.
        mesh.m_171576_().m_171599_("RightLeg",
                box(CubeListBuilder.m_171558_(), 15, 37, -2.5f, 0.0f, -2.5f, 5.0f, 10.0f, 5.0f),
                PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
        mesh.m_171576_().m_171599_("LeftLeg",
                box(CubeListBuilder.m_171558_(), 15, 37, -2.3f, 0.0f, -2.5f, 5.0f, 10.0f, 5.0f),
                PartPose.m_171419_(1.9f, 12.0f, 0.0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public static LayerDefinition boots() {
        MeshDefinition mesh = new MeshDefinition();
        // The boot boxes run from y 9.25 to 12.25 below the leg pivot, and from z -3.25 to 2.75.
        mesh.m_171576_().m_171599_("RightBoot",
                box(CubeListBuilder.m_171558_(), 35, 44, -2.75f, 9.25f, -3.25f, 5.0f, 3.0f, 6.0f),
                PartPose.m_171419_(-1.9f, 12.0f, 0.0f));
        mesh.m_171576_().m_171599_("LeftBoot",
                box(CubeListBuilder.m_171558_(), 35, 44, -2.25f, 9.25f, -3.25f, 5.0f, 3.0f, 6.0f),
                PartPose.m_171419_(2.1f, 12.0f, 0.0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // ------------------------------------------------------ armor assembly --

    private static final Map<String, HumanoidModel<LivingEntity>> CACHE = new HashMap<>();

    /**
     * A part with no cubes and no children, so it draws nothing.
     */
    private static ModelPart empty() {
        return new ModelPart(List.of(), Map.of());
    }

    /** Baked humanoid model containing only the piece that belongs to the slot. */
    public static HumanoidModel<LivingEntity> model(EquipmentSlot slot, boolean tank) {
        // The tank flag is part of every key, so for a slot other than chest the flag creates a
        // second entry with the same content.
        String key = slot.m_20751_() + (tank ? "+tank" : "");
        return CACHE.computeIfAbsent(key, k -> build(slot, tank));
    }

    /** Drops the cached models so they are built again on next use. */
    public static void reset() {
        // Cached models hold parts baked from whatever model set existed when they were built;
        // clearing the cache lets the next call to model bake them again.
        CACHE.clear();
    }

    private static HumanoidModel<LivingEntity> build(EquipmentSlot slot, boolean tank) {
        EntityModelSet models = Minecraft.m_91087_().m_167973_();
        Map<String, ModelPart> parts = new HashMap<>();
        // HumanoidModel reads each of these seven children from the root, so every name first gets
        // an empty part and only the pieces of this slot are replaced below.
        for (String name : new String[] {"head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
            parts.put(name, empty());
        }
        switch (slot) {
            // The mask goes under "head", so it follows the head's rotation.
            case HEAD -> parts.put("head", models.m_171103_(HEAD).m_171324_("Head"));
            case CHEST -> {
                ModelPart body = models.m_171103_(tank ? BODY_TANK : BODY);
                parts.put("body", body.m_171324_("Body"));
                parts.put("right_arm", body.m_171324_("RightArm"));
                parts.put("left_arm", body.m_171324_("LeftArm"));
            }
            case LEGS -> {
                ModelPart legs = models.m_171103_(LEGS);
                parts.put("right_leg", legs.m_171324_("RightLeg"));
                parts.put("left_leg", legs.m_171324_("LeftLeg"));
            }
            case FEET -> {
                ModelPart boots = models.m_171103_(BOOTS);
                // Boots are put under the leg names, so they follow the leg pose.
                parts.put("right_leg", boots.m_171324_("RightBoot"));
                parts.put("left_leg", boots.m_171324_("LeftBoot"));
            }
            // Any other slot leaves all seven parts empty, so the model draws nothing.
            default -> { }
        }
        return new HumanoidModel<>(new ModelPart(List.of(), parts));
    }
}
