// Stand-in for the host: net.minecraft.core.Registry, id <-> object store of one registry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> m_123023_();

    /** The id of value, or null when it is not registered. */
    ResourceLocation m_7981_(T value);

    T m_7745_(ResourceLocation id);

    default Optional<T> m_6612_(ResourceLocation id) { return Optional.ofNullable(m_7745_(id)); }

    boolean m_7804_(ResourceLocation id);

    Set<ResourceLocation> m_6566_();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    Holder<T> m_263177_(T value);

    HolderLookup.RegistryLookup<T> m_255303_();

    /** Registers value under id in a writable registry; returns value (both forms under both names the callers use). */
    static <T> T m_122961_(Registry<? super T> registry, String id, T value) { return m_122965_(registry, new ResourceLocation(id), value); }

    static <T> T m_122961_(Registry<? super T> registry, ResourceLocation id, T value) { return m_122965_(registry, id, value); }

    static <T> T m_122965_(Registry<? super T> registry, String id, T value) { return m_122965_(registry, new ResourceLocation(id), value); }

    static <T> T m_122965_(Registry<? super T> registry, ResourceLocation id, T value) {
        Registry<T> r = cast(registry);
        return m_194579_(r, ResourceKey.m_135785_(r.m_123023_(), id), value);
    }

    /**
     * Only a MappedRegistry can be written to here, and any other Registry throws
     * ClassCastException; the game accepts any WritableRegistry.
     */
    static <V, T extends V> T m_194579_(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).m_255290_(key, value);
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> cast(Registry<? super T> registry) { return (Registry<T>) registry; }
}
