/*
 * Registers one rod enchantment, MUTAGEN, and defines an enchantment category that accepts only
 * FishingRodItem instances. Mutagen is built with VERY_RARE rarity, that category and the
 * main-hand slot, and its overrides return a fixed 3 from m_6586_ and derive m_6183_ and m_6175_
 * from the level.
 */
package com.velvarix.registry;

import com.velvarix.item.FishingRodItem;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Rod enchantments.
 */
public final class FCEnchantments {
    /**
     * Initialised before ENCHANTMENTS and MUTAGEN in source order, so it is set by the time the
     * Mutagen constructor reads it.
     */
    public static final EnchantmentCategory ROD =
            EnchantmentCategory.create("VELVARIX_ROD", item -> item instanceof FishingRodItem);

    private static final DeferredRegister<Enchantment> ENCHANTMENTS =
            DeferredRegister.create(ForgeRegistries.ENCHANTMENTS, "velvarix");

    public static final RegistryObject<Enchantment> MUTAGEN =
            ENCHANTMENTS.register("mutagen", Mutagen::new);

    private FCEnchantments() {}

    public static void register(IEventBus bus) {
        ENCHANTMENTS.register(bus);
    }

    static final class Mutagen extends Enchantment {
        Mutagen() {
            super(Rarity.VERY_RARE, ROD, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
        }

        @Override public int m_6586_() {
            return 3;
        }

        /**
         * Example: level 1 gives 15 + 9 = 24 and level 3 gives 42; m_6175_ adds 50, giving 74 and
         * 92.
         */
        @Override public int m_6183_(int level) {
            return 15 + level * 9;
        }

        @Override public int m_6175_(int level) {
            return m_6183_(level) + 50;
        }

        @Override public boolean m_6591_() {
            return true;
        }

        @Override public boolean m_6594_() {
            return false;
        }

        @Override public boolean m_6592_() {
            return false;
        }
    }
}
