/*
 * Registers the Pass's five items on the shared FCItems register and keeps their handles in static
 * fields, which other code, such as PassCharmItem.of, reads.
 */
package com.velvarix.battlepass;

import com.velvarix.item.GroundbaitItem;
import com.velvarix.registry.FCItems;
import com.velvarix.tackle.BaitType;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.registries.RegistryObject;

/** The Pass's registry items. */
public final class PassItems {
    /**
     * Null until init runs; after that the fields are only read.
     */
    public static RegistryObject<Item> PASS_CHARM;
    public static RegistryObject<Item> CAPTAIN_CHEST;
    public static RegistryObject<Item> DOUBLE_CATCH_BOOK;
    public static RegistryObject<Item> ROD_SKIN_GOLD;
    public static RegistryObject<Item> GROUNDBAIT_TROPHY;

    private PassItems() {}

    public static void init() {
        // PASS_CHARM doubles as the initialised flag, so a second call returns before registering
        // any name twice.
        if (PASS_CHARM != null) return;
        PASS_CHARM = FCItems.ITEMS.register("pass_charm",
                () -> new PassCharmItem(new Item.Properties().m_41497_(Rarity.EPIC)));
        CAPTAIN_CHEST = FCItems.ITEMS.register("captain_chest",
                () -> new CaptainChestItem(new Item.Properties().m_41497_(Rarity.EPIC)));
        DOUBLE_CATCH_BOOK = FCItems.ITEMS.register("double_catch_book",
                () -> new DoubleCatchBookItem(new Item.Properties().m_41497_(Rarity.RARE).m_41487_(16)));
        ROD_SKIN_GOLD = FCItems.ITEMS.register("rod_skin_gold",
                () -> new RodSkinItem(new Item.Properties().m_41497_(Rarity.EPIC).m_41487_(1)));
        GROUNDBAIT_TROPHY = FCItems.ITEMS.register("groundbait_trophy",
                () -> new GroundbaitItem(BaitType.GLOWWORM, new Item.Properties().m_41497_(Rarity.RARE)));
    }
}
