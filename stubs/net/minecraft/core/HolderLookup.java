// Stand-in for the host: net.minecraft.core.HolderLookup, a HolderGetter that can list its entries.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    Stream<Holder.Reference<T>> m_214062_();

    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> m_254879_();
    }
}
