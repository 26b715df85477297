// Stand-in for the host: net.minecraft.network.chat.contents.KeybindResolver, turns a key mapping name into its label.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.Component;

import java.util.function.Function;
import java.util.function.Supplier;

public class KeybindResolver {
    static Function<String, Supplier<Component>> keyResolver = name -> () -> Component.m_237115_(name);

    public static void m_237364_(Function<String, Supplier<Component>> resolver) { keyResolver = resolver; }
}
