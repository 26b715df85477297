// Stand-in for the host: net.minecraft.core.MappedRegistry, the writable registry behind BuiltInRegistries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /** Registers value under key (replacing what was there); returns its holder. */
    public Holder.Reference<T> m_255290_(ResourceKey<T> key, T value) {
        // Here a key that is already present is replaced in place and keeps its numeric slot.
        // Minecraft's registry throws on a duplicate key or value, and refuses any write once it
        // is frozen.
        Holder.Reference<T> old = byLocation.get(key.m_135782_());
        if (old != null) {
            byValue.remove(old.m_203334_());
            byId.set(byId.indexOf(old.m_203334_()), value);
        } else {
            byId.add(value);
        }
        Holder.Reference<T> ref = byValue.get(value);
        if (ref == null || !ref.m_205785_().equals(key)) ref = new Holder.Reference<>(key, value);
        byLocation.put(key.m_135782_(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public boolean m_7804_(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public Set<ResourceLocation> m_6566_() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        return Optional.ofNullable(key == null ? null : byLocation.get(key.m_135782_()));
    }

    @Override
    public Holder<T> m_263177_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.m_205709_(value);
    }

    @Override
    public HolderLookup.RegistryLookup<T> m_255303_() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> m_254879_() { return key; }

            @Override public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> k) { return self.m_203636_(k); }

            @Override public Stream<Holder.Reference<T>> m_214062_() { return List.copyOf(byLocation.values()).stream(); }
        };
    }

    @Override public Iterator<T> iterator() { return List.copyOf(byId).iterator(); }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
