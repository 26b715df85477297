/*
 * Defines one armour piece of a DiveSuit tier, implementing the DivingGear marker. The suit drives
 * the texture path, the tooltip lines and the extra attribute modifiers. The stack from
 * Tanks.installed picks the client model and the chestplate's tank line. Extra modifiers are added
 * only for the slot the piece belongs to: the swim bonus is spread over the set, and the walk
 * modifier is carried by the leggings alone.
 */
package com.velvarix.item;

import com.velvarix.client.render.ScubaModels;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ForgeMod;

/**
 * One piece of a dive suit. Its tier, swim speed and walk speed come from
 * the {@link DiveSuit} material.
 */
public class DiveSuitItem extends ArmorItem implements DivingGear {

    /**
     * One swim modifier id per equipment slot, indexed by slot.m_20749_(). Pieces in different
     * slots therefore add separate modifiers instead of sharing one id.
     */
    private static final UUID[] SWIM_IDS = {
            UUID.fromString("4f0c2b8e-6d1a-4c5e-9a7b-1d3e5f7a9b01"),
            UUID.fromString("4f0c2b8e-6d1a-4c5e-9a7b-1d3e5f7a9b02"),
            UUID.fromString("4f0c2b8e-6d1a-4c5e-9a7b-1d3e5f7a9b03"),
            UUID.fromString("4f0c2b8e-6d1a-4c5e-9a7b-1d3e5f7a9b04")
    };
    /**
     * A single id is enough because only the leggings carry the walk modifier.
     */
    private static final UUID WALK_ID = UUID.fromString("4f0c2b8e-6d1a-4c5e-9a7b-1d3e5f7a9b10");

    private final DiveSuit suit;

    public DiveSuitItem(DiveSuit suit, ArmorItem.Type type, Item.Properties properties) {
        super(suit, type, properties);
        this.suit = suit;
    }

    public DiveSuit suit() {
        return suit;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity,
                                  EquipmentSlot slot, String type) {
        // The chest slot uses the _body texture and every other slot uses _head. For example, DEEP
        // on the chest gives velvarix:textures/models/armor/scuba_deep_body.png.
        return "velvarix:textures/models/armor/scuba_" + suit.id()
                + (slot == EquipmentSlot.CHEST ? "_body" : "_head") + ".png";
    }

    /** The scuba model depends on whether a tank is installed. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(
                    LivingEntity living, ItemStack stack,
                    EquipmentSlot slot, HumanoidModel<?> original) {
                // The tooltip treats m_41619_ being true as the no-tank case, so the model flag
                // here is true when a tank is installed in the stack.
                return ScubaModels.model(slot, !Tanks.installed(stack).m_41619_());
            }
        });
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        Multimap<Attribute, AttributeModifier> base = super.getAttributeModifiers(slot, stack);
        // For any slot other than the piece's own m_40402_ slot, the inherited modifiers are
        // returned unchanged. The extras below therefore apply only where the piece is worn.
        if (slot != this.m_40402_()) {
            return base;
        }
        var builder = ImmutableMultimap.<Attribute, AttributeModifier>builder();
        builder.putAll(base);
        // Each piece adds swim divided by parts under MULTIPLY_BASE. SCOUT gives 0.15 / 4 = 0.0375
        // per piece, and DEEP gives 0.5 / 4 = 0.125, so a full set adds the suit's whole swim
        // value. Suits with swim 0, such as BASIC, add no swim modifier.
        if (suit.swim() != 0.0F) {
            // The suit's swim bonus is split evenly across the pieces of a set.
            builder.put(ForgeMod.SWIM_SPEED.get(),
                    new AttributeModifier(SWIM_IDS[slot.m_20749_()], "velvarix diving swim",
                            suit.swim() / suit.parts(), AttributeModifier.Operation.MULTIPLY_BASE));
        }
        // Restricted to the LEGS slot so a worn set applies the walk modifier once, scaling total
        // speed through MULTIPLY_TOTAL.
        if (suit.walk() != 0.0F && slot == EquipmentSlot.LEGS) {
            // Walk modifier applied once per suit, on the leggings.
            builder.put(Attributes.f_22279_, new AttributeModifier(WALK_ID,
                    "velvarix diving walk", suit.walk(), AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        return builder.build();
    }

    /**
     * Every piece lists its suit name, its perk and the set size from suit.parts(), which is 3 for
     * BASIC and 4 for the other suits.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("item.velvarix.diving.suit." + suit.id())
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("item.velvarix.diving.perk." + suit.id())
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237110_("item.velvarix.diving.set", suit.parts())
                .m_130940_(ChatFormatting.GRAY));
        if (suit == DiveSuit.DEEP || suit == DiveSuit.COMBAT) {
            // The deep and combat suits also show their role and bonus.
            lines.add(Component.m_237115_("item.velvarix.diving.role." + suit.id())
                    .m_130940_(ChatFormatting.YELLOW));
            lines.add(Component.m_237115_("item.velvarix.diving.bonus." + suit.id())
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // Only the chestplate shows a tank line: no tank, an eternal tank by name, or a regular
        // tank with its OxygenTankItem.oxygen against its capacity. The eternal check comes first
        // because an eternal tank is also an OxygenTankItem and would otherwise take the regular
        // branch. A non-empty stack that is not an OxygenTankItem adds no line.
        if (m_266204_() == ArmorItem.Type.CHESTPLATE) {
            ItemStack tank = Tanks.installed(stack);
            if (tank.m_41619_()) {
                lines.add(Component.m_237115_("item.velvarix.diving.no_tank")
                        .m_130940_(ChatFormatting.DARK_GRAY));
            } else if (tank.m_41720_() instanceof OxygenTankItem eternal && eternal.eternal()) {
                lines.add(Component.m_237110_("item.velvarix.diving.tank_eternal", tank.m_41786_())
                        .m_130940_(ChatFormatting.AQUA));
            } else if (tank.m_41720_() instanceof OxygenTankItem oxygen) {
                lines.add(Component.m_237110_("item.velvarix.diving.tank",
                        tank.m_41786_(), OxygenTankItem.oxygen(tank), oxygen.capacity())
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
    }
}
