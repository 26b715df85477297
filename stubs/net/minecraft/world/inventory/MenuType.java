// Stand-in for the host: a kind of menu and the factory that builds it on the client.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> implements IForgeMenuType<T> {
    public static final MenuType<ChestMenu> f_39957_ = register("generic_9x1", ChestMenu::m_39234_);
    public static final MenuType<ChestMenu> f_39958_ = register("generic_9x2", ChestMenu::m_39243_);
    public static final MenuType<ChestMenu> f_39959_ = register("generic_9x3", ChestMenu::m_39255_);
    public static final MenuType<ChestMenu> f_39960_ = register("generic_9x4", ChestMenu::m_39257_);
    public static final MenuType<ChestMenu> f_39961_ = register("generic_9x5", ChestMenu::m_39259_);
    public static final MenuType<ChestMenu> f_39962_ = register("generic_9x6", ChestMenu::m_39263_);

    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    /** The 1.20 constructor with its feature flags, which the stand-in does not model. */
    public MenuType(MenuSupplier<T> constructor, Object requiredFeatures) {
        this(constructor);
    }

    private static <T extends AbstractContainerMenu> MenuType<T> register(String name, MenuSupplier<T> constructor) {
        MenuType<T> type = new MenuType<>(constructor);
        Registry.m_122961_(BuiltInRegistries.f_256818_, new ResourceLocation("minecraft", name), type);
        return type;
    }

    /** create */
    public T m_39985_(int id, Inventory inventory) { return constructor.m_39994_(id, inventory); }

    /** Forge: builds the menu with the extra data the server sent, when the factory takes it. */
    @Override
    public T create(int windowId, Inventory inventory, FriendlyByteBuf extraData) {
        return constructor instanceof IContainerFactory<T> factory ? factory.create(windowId, inventory, extraData) : m_39985_(windowId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T m_39994_(int id, Inventory inventory);
    }
}
