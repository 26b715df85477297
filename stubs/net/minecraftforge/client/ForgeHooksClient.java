// Stand-in for Forge: client hooks the mod calls directly.
package net.minecraftforge.client;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;

public class ForgeHooksClient {
    private static final double NAMETAG_DISTANCE = 64.0;
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYER_DEFINITIONS = new LinkedHashMap<>();

    public static void registerLayerDefinition(ModelLayerLocation layer, Supplier<LayerDefinition> supplier) {
        LAYER_DEFINITIONS.put(layer, supplier);
    }

    public static void loadLayerDefinitions(ImmutableMap.Builder<ModelLayerLocation, LayerDefinition> builder) {
        LAYER_DEFINITIONS.forEach((layer, supplier) -> builder.put(layer, supplier.get()));
    }

    public static BakedModel handleCameraTransforms(PoseStack pose, BakedModel model, ItemDisplayContext context, boolean leftHand) {
        return model.applyTransform(context, pose, leftHand);
    }

    /**
     * Ignores the entity and always uses 64 blocks, while Forge reads a living entity's nametag
     * distance attribute when it has one.
     */
    public static boolean isNameplateInRenderDistance(Entity entity, double squareDistance) {
        return squareDistance <= NAMETAG_DISTANCE * NAMETAG_DISTANCE;
    }
}
