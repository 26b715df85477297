// Stand-in for the host: a kind of menu and the factory that builds it on the client.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;

/**
 * Registers only three chest types and has no method that builds a menu from the stored
 * constructor, unlike the game's MenuType.
 */
public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    public static final MenuType<ChestMenu> f_39958_ = register("generic_9x2", ChestMenu::m_39243_);
    public static final MenuType<ChestMenu> f_39959_ = register("generic_9x3", ChestMenu::m_39255_);
    public static final MenuType<ChestMenu> f_39962_ = register("generic_9x6", ChestMenu::m_39263_);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        MenuType<T> type = new MenuType<>(constructor);
        Registry.m_122961_(BuiltInRegistries.f_256818_, new ResourceLocation("minecraft", name), type);
        return type;
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
