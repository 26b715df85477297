// Stand-in for the host: net.minecraft.core.Holder, a value (registered or direct) with its key and tags.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

public interface Holder<T> extends Supplier<T> {
    T m_203334_();

    @Override default T get() { return m_203334_(); }

    boolean m_203656_(TagKey<T> tag);

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }

        @Override public boolean m_203656_(TagKey<T> tag) { return false; }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Changed only through m_205769_, which adds to this set, so earlier tags stay.
         * Minecraft's holder replaces its whole tag set on each bind.
         */
        private final Set<TagKey<T>> tags = new java.util.HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> m_205785_() { return key; }

        @Override public T m_203334_() { return value; }

        @Override public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        /** Adds this entry to the tags. */
        public void m_205769_(Collection<TagKey<T>> added) { tags.addAll(added); }

        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
