// Stand-in for the host: a Forge registry reading and writing the game's registry store.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps no storage of its own, unlike Forge's registry: every lookup reads the game's store.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Registry<V> store;

    ForgeRegistry(Registry<V> store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return (ResourceKey<Registry<V>>) store.m_123023_();
    }

    @Override
    public V getValue(ResourceLocation key) {
        return store.m_7745_(key);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return store.m_7981_(value);
    }

    @Override
    public Iterator<V> iterator() {
        return store.iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + store.m_123023_().m_135782_() + "]";
    }
}
