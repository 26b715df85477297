// Stand-in for the host: fired on the mod bus once per registry so mods add their entries.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    /** registry is the game's store for the key, or null when there is none (the entries then live in their RegistryObjects). */
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(key)) return;
        T value = valueSupplier.get();
        // With no store the value is computed, then dropped; in Forge every RegisterEvent carries
        // a registry.
        if (registry != null) add((Registry<T>) registry, name, value);
    }

    static <T> void add(Registry<T> store, ResourceLocation name, T value) {
        if (store.m_7804_(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + store);
        Registry.m_122961_(store, name, value);
        if (value instanceof BlockItem blockItem) blockItem.m_6192_(Item.f_41373_, (Item) value);
    }
}
