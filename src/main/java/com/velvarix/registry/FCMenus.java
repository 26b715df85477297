/*
 * Declares the mod's menu types as deferred entries, each built by IForgeMenuType.create from a
 * factory that takes a window id, the player inventory and a FriendlyByteBuf of extra data sent
 * with the opening. register(bus) attaches MENUS to the mod bus, and the RegistryObject fields
 * resolve only after the registry event.
 */
package com.velvarix.registry;

import com.velvarix.block.AltarBlock;
import com.velvarix.menu.AltarMenu;
import com.velvarix.menu.CargoMenu;
import com.velvarix.menu.CompressorMenu;
import com.velvarix.menu.IslandMenu;
import com.velvarix.menu.ShipyardMenu;
import com.velvarix.menu.StorageMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Menu types. */
public final class FCMenus {
    /**
     * Menu types are registered under the "velvarix" namespace. The factories run client-side
     * when the server opens a menu with extra data.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "velvarix");

    public static final RegistryObject<MenuType<ShipyardMenu>> SHIPYARD = MENUS.register("shipyard",
            // The client side ignores the extra data for this menu.
            () -> IForgeMenuType.create((int id, Inventory inv, FriendlyByteBuf buf) -> new ShipyardMenu(id, inv)));
    /**
     * CargoMenu::new must match a constructor taking (int, Inventory, FriendlyByteBuf).
     * StorageMenu below relies on the same shape.
     */
    public static final RegistryObject<MenuType<CargoMenu>> CARGO = MENUS.register("cargo",
            () -> IForgeMenuType.create(CargoMenu::new));
    public static final RegistryObject<MenuType<StorageMenu>> STORAGE = MENUS.register("storage",
            () -> IForgeMenuType.create(StorageMenu::new));
    /**
     * The client rebuilds the menu's View from the buffer. The server must therefore write the
     * View in exactly the layout and order that View.read consumes, or reading fails or yields
     * wrong values.
     */
    public static final RegistryObject<MenuType<IslandMenu>> ISLAND = MENUS.register("island",
            () -> IForgeMenuType.create((int id, Inventory inv, FriendlyByteBuf buf) ->
                    new IslandMenu(id, inv, IslandMenu.View.read(buf))));
    /**
     * The factory object comes from AltarBlock, not from a lambda built here.
     */
    public static final RegistryObject<MenuType<AltarMenu>> ALTAR = MENUS.register("altar",
            () -> IForgeMenuType.create(AltarBlock.CLIENT_FACTORY));
    /**
     * The registry name is "oxygen_compressor" while the field is COMPRESSOR, so id-based lookups
     * must use the former. CompressorMenu::client must accept the same three arguments as the
     * other factories.
     */
    public static final RegistryObject<MenuType<CompressorMenu>> COMPRESSOR = MENUS.register("oxygen_compressor",
            () -> IForgeMenuType.create(CompressorMenu::client));

    private FCMenus() {}

    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
