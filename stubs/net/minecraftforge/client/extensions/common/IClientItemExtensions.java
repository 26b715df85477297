// Stand-in for Forge: client-side behaviour an item can supply (custom renderer, arm pose, armor model).
package net.minecraftforge.client.extensions.common;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    static IClientItemExtensions of(ItemStack stack) { return of(stack.m_41720_()); }

    /** The extensions the item hands over in initializeClient (asked once per item), else DEFAULT. */
    static IClientItemExtensions of(Item item) {
        // Forge asks each item when it is constructed; here initializeClient runs on the first
        // lookup.
        return Holder.BY_ITEM.computeIfAbsent(item, i -> {
            IClientItemExtensions[] given = {DEFAULT};
            i.initializeClient(ext -> given[0] = ext);
            return given[0];
        });
    }

    default HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) { return null; }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return original;
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Forge returns the item renderer's own instance; this stub builds a separate one once.
        if (Holder.renderer == null) {
            Minecraft mc = Minecraft.m_91087_();
            Holder.renderer = new BlockEntityWithoutLevelRenderer(mc.m_167982_(), mc.m_167973_());
        }
        return Holder.renderer;
    }

    final class Holder {
        private static final Map<Item, IClientItemExtensions> BY_ITEM = Collections.synchronizedMap(new WeakHashMap<>());
        private static BlockEntityWithoutLevelRenderer renderer;
    }
}
