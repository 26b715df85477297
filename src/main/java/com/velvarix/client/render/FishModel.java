package com.velvarix.client.render;

import com.velvarix.fish.FishStack;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.model.BakedModelWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Wraps the fallback baked model and picks a per-species model for each
 * fish stack through {@link #m_7343_()}.
 */
@OnlyIn(Dist.CLIENT)
public class FishModel implements BakedModel {

    /**
     * Used for quads, sprite and transforms, and chosen by the overrides whenever a stack's
     * species has no model of its own.
     */
    private final BakedModel fallback;
    private final Map<ResourceLocation, BakedModel> bySpecies;

    /** Species keys that have their own sprite model. Lets other code ask "does this fish have art?". */
    private static Set<String> known = Set.of();
    /** Species keys that have a hand-built 3D model. @see #detailed(String) */
    private static Map<String, BakedModel> detailedByKey = Map.of();

    private final ItemOverrides overrides;

    public FishModel(BakedModel fallback, Map<ResourceLocation, BakedModel> bySpecies) {
        this(fallback, bySpecies, Map.of());
    }

    public FishModel(BakedModel fallback,
                     Map<ResourceLocation, BakedModel> bySpecies,
                     Map<ResourceLocation, BakedModel> detailed) {
        this.fallback = fallback;
        this.bySpecies = bySpecies;
        // Flatten to species identity strings once, so the per-frame lookup in
        // the overrides does no repeated ResourceLocation work.
        Map<String, BakedModel> byKey = new HashMap<>();
        // Species are keyed by their ResourceLocation string, for example "velvarix:cod". That
        // must be the same form FishStack.speciesKey returns, or no lookup ever hits.
        bySpecies.forEach((id, model) -> byKey.put(id.toString(), model));
        // This static is written by each constructor call, so the last FishModel built decides
        // what hasSprite reports.
        FishModel.known = Set.copyOf(byKey.keySet());

        Map<String, BakedModel> fine = new HashMap<>();
        detailed.forEach((id, model) -> {
            fine.put(id.toString(), model);
            // A detailed model replaces a sprite model under the same key for override lookups. It
            // is still counted in known only if it also had a sprite model.
            byKey.put(id.toString(), model);
        });
        FishModel.detailedByKey = Map.copyOf(fine);

        this.overrides = new ItemOverrides() {
            @Override
            public @Nullable BakedModel m_173464_(BakedModel model, ItemStack stack,
                                                  @Nullable ClientLevel level,
                                                  @Nullable LivingEntity entity, int seed) {
                BakedModel chosen = byKey.get(FishStack.speciesKey(stack));
                BakedModel picked = chosen != null ? chosen : fallback;
                // Fish stacks get a wrapper that reports a 3D, custom-rendered item.
                return FishStack.isFish(stack) ? new Sized(picked, stack) : picked;
            }
        };
    }

    /** Uses the fallback model's display transforms. */
    @Override
    public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        return fallback.applyTransform(context, poseStack, leftHand);
    }

    /**
     * Wraps the model chosen for a fish stack and reports it as a 3D,
     * custom-rendered item.
     */
    private static final class Sized extends BakedModelWrapper<BakedModel> {
        private final ItemStack stack;
        private Sized(BakedModel inner, ItemStack stack) {
            super(inner);
            this.stack = stack;
        }
        @Override
        public boolean m_7521_() {
            // Reporting a custom renderer sends fish stacks to the item's
            // BlockEntityWithoutLevelRenderer instead of the baked quads.
            return true;
        }
        @Override
        public boolean m_7539_() {
            return true;
        }
        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
            // The wrapped model's own display transforms.
            originalModel.applyTransform(context, poseStack, leftHand);
            return this;
        }
    }

    /** The hand-built 3D model for a species, or {@code null} if there is none. */
    public static BakedModel detailed(String speciesKey) {
        // Returns null both for a null key and for a species without an entry.
        return speciesKey == null ? null : detailedByKey.get(speciesKey);
    }

    /** Whether the given species has its own sprite model. */
    public static boolean hasSprite(String speciesKey) {
        // The String overload also rejects an empty key, but the ResourceLocation overload needs
        // no such check.
        return speciesKey != null && !speciesKey.isEmpty() && known.contains(speciesKey);
    }

    /** See {@link #hasSprite(String)}. */
    public static boolean hasSprite(ResourceLocation species) {
        return species != null && known.contains(species.toString());
    }

    @Override
    public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return fallback.m_213637_(state, side, random);
    }

    @Override
    public boolean m_7541_() {
        return fallback.m_7541_();
    }

    @Override
    public boolean m_7539_() {
        return true;
    }

    @Override
    public boolean m_7547_() {
        return fallback.m_7547_();
    }

    @Override
    public boolean m_7521_() {
        // Always reports a custom renderer, even when the overrides hand back the bare fallback
        // for a stack that is not a fish.
        return true;
    }

    @Override
    public TextureAtlasSprite m_6160_() {
        return fallback.m_6160_();
    }

    @Override
    public ItemTransforms m_7442_() {
        return fallback.m_7442_();
    }

    @Override
    public ItemOverrides m_7343_() {
        return overrides;
    }
}
