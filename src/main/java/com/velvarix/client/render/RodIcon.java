package com.velvarix.client.render;

import com.velvarix.battlepass.RodSkinItem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Item model that renders the rod with the flat model in the GUI and with
 * the held model in every other display context.
 */
@OnlyIn(Dist.CLIENT)
public final class RodIcon implements BakedModel {
    /**
     * Held model also supplies the quads, flags, particle sprite, transforms and overrides for
     * every non-GUI query.
     */
    private final BakedModel held;   // every display context except GUI
    private final BakedModel flat;   // GUI icon

    // Skin models swapped in for gold rods; left null when not available.
    public static net.minecraft.client.resources.model.BakedModel skinIcon;
    public static net.minecraft.client.resources.model.BakedModel skinCast;

    public RodIcon(BakedModel held, BakedModel flat) {
        this.held = held;
        this.flat = flat;
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext type, PoseStack mat, boolean left) {
        // Only the GUI context gets the flat icon; the chosen model applies its own transform, so
        // each keeps its own display settings.
        BakedModel pick = (type == ItemDisplayContext.GUI) ? flat : held;
        return pick.applyTransform(type, mat, left);
    }

    /**
     * GUI lighting must match the model actually drawn in the GUI, so this delegates to flat
     * rather than held.
     */
    @Override public boolean m_7547_() { return flat.m_7547_(); } // lighting follows the flat icon
    @Override public List<BakedQuad> m_213637_(@Nullable BlockState state, @Nullable Direction side, RandomSource rand) { return held.m_213637_(state, side, rand); }
    @Override public boolean m_7541_() { return held.m_7541_(); }
    @Override public boolean m_7539_() { return held.m_7539_(); }
    @Override public boolean m_7521_() { return held.m_7521_(); }
    @Override public TextureAtlasSprite m_6160_() { return held.m_6160_(); }
    @Override public ItemTransforms m_7442_() { return held.m_7442_(); }
    private final ItemOverrides overrides = new ItemOverrides() {
        @Override
        public BakedModel m_173464_(BakedModel model, ItemStack stack,
                @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed) {
            // Stock overrides run first so the non-skin path returns exactly what the held model
            // would.
            BakedModel out = held.m_7343_().m_173464_(model, stack, level, entity, seed);
            // Gold rods show the skin icon; when the stock overrides picked
            // another model (`out != model`), the cast skin is used if baked.
            if (skinIcon != null
                    && com.velvarix.battlepass.RodSkinItem.gold(stack)) {
                // Without a baked cast skin, the icon skin stands in for every gold-rod state.
                return (out != model && skinCast != null) ? skinCast : skinIcon;
            }
            return out;
        }
    };

    /**
     * One shared instance per model, so the gold-rod swap applies wherever overrides are resolved.
     */
    @Override public ItemOverrides m_7343_() { return overrides; }
}
