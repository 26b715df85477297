/*
 * Builds sample instances of message classes by reflection for the codec tests. makers lists the
 * public constructors, plus public static methods returning the type, and leaves out any that take
 * a FriendlyByteBuf. build fills each parameter through value, which picks a value by generic
 * type. It recurses into collection elements, and builds other classes with their widest maker. A
 * static counter n advances on every value call, so repeated fields get different numbers and
 * strings. The static bare flag, set around one build, swaps in a default wherever bareValue has
 * one.
 */
package com.velvarix.net;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.velvarix.TestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Sample instances of a packet class: one per public constructor and public static factory, each
 * argument filled by its type (enums take their last constant, collections one element, records
 * and plain classes are built the same way).
 */
final class Samples {
    /**
     * Incremented on every value call, nested ones included, and never reset. Sample contents
     * therefore depend on how many values were built before.
     */
    private static int n;
    /** Builds the bare variant: false, zero, empty strings and collections, first enum constants. */
    private static boolean bare;

    private Samples() {
    }

    /**
     * Returns null for types without a bare default, such as BlockPos, UUID or String[], which
     * makes value fall through to the normal sample. The isPrimitive check limits the empty-array
     * case to primitive arrays like byte[].
     */
    private static Object bareValue(Class<?> c) {
        if (c == boolean.class || c == Boolean.class) return false;
        if (c == int.class || c == Integer.class) return 0;
        if (c == long.class || c == Long.class) return 0L;
        if (c == float.class || c == Float.class) return 0f;
        if (c == double.class || c == Double.class) return 0.0;
        if (c == String.class) return "";
        if (c == Map.class) return new LinkedHashMap<>();
        if (c == Set.class) return new LinkedHashSet<>();
        if (c == List.class || c == Collection.class) return new ArrayList<>();
        if (c.isArray() && c.getComponentType().isPrimitive()) return java.lang.reflect.Array.newInstance(c.getComponentType(), 0);
        if (c.isEnum()) return c.getEnumConstants()[0];
        return null;
    }

    /** The ways to build the type from values (its public constructors and static factories), buffer readers left out. */
    static List<Executable> makers(Class<?> type) {
        List<Executable> out = new ArrayList<>();
        // getConstructors returns only public constructors.
        for (Constructor<?> c : type.getConstructors()) {
            if (!readsBuffer(c)) out.add(c);
        }
        // getDeclaredMethods includes non-public methods and leaves out inherited ones. The
        // modifier checks keep public static methods only, and the exact return-type check leaves
        // out factories declared to return a supertype.
        for (Method m : type.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && m.getReturnType() == type && !readsBuffer(m)) out.add(m);
        }
        return out;
    }

    private static boolean readsBuffer(Executable e) {
        for (Class<?> p : e.getParameterTypes()) if (p == FriendlyByteBuf.class) return true;
        return false;
    }

    static Object build(Executable maker, boolean bareValues) {
        // The previous flag is restored in finally, so a build that throws does not leave bare
        // mode on for later calls.
        boolean was = bare;
        bare = bareValues;
        try {
            return build(maker);
        } finally {
            bare = was;
        }
    }

    static Object build(Executable maker) {
        // Generic parameter types keep their type arguments, so a List<String> parameter gets a
        // list holding one String.
        Type[] types = maker.getGenericParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) args[i] = value(types[i]);
        try {
            if (maker instanceof Constructor<?> c) return c.newInstance(args);
            return ((Method) maker).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            // An InvocationTargetException is unwrapped, so the message carries what the
            // constructor or factory threw; other reflective failures are passed on as they are.
            throw new IllegalStateException("cannot build with " + maker, e.getCause() == null ? e : e.getCause());
        }
    }

    static Object value(Type type) {
        // Incremented before the bare check, so bare builds advance the counter as well.
        n++;
        if (bare) {
            // A parameterized type is checked by its raw class, so a bare Map<K, V> becomes an
            // empty map without building any K or V.
            Object v = bareValue(type instanceof ParameterizedType pt ? (Class<?>) pt.getRawType() : (Class<?>) type);
            if (v != null) return v;
        }
        if (type instanceof ParameterizedType pt) {
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] a = pt.getActualTypeArguments();
            if (raw == Map.class) {
                Map<Object, Object> map = new LinkedHashMap<>();
                // The key is built before the value, and each takes its own counter step. With n
                // at 4 before a Map<String, Integer>, the map call makes it 5, the key becomes
                // "s6" and the value 7 % 3 + 1 = 2.
                map.put(value(a[0]), value(a[1]));
                return map;
            }
            if (raw == Set.class) return new LinkedHashSet<>(List.of(value(a[0])));
            if (raw == List.class || raw == Collection.class) return new ArrayList<>(List.of(value(a[0])));
            // Other generic classes are built from their raw class with their type arguments
            // ignored; this second call advances the counter again.
            return value(raw);
        }
        Class<?> c = (Class<?>) type;
        if (c == boolean.class || c == Boolean.class) return true;
        // For positive n, ints cycle through 1 to 3, unlike the bare 0; for example n = 5 gives 5
        // % 3 + 1 = 3.
        if (c == int.class || c == Integer.class) return n % 3 + 1;
        if (c == long.class || c == Long.class) return 1000L * n + 7;
        if (c == float.class || c == Float.class) return n % 7 + 0.5f;
        if (c == double.class || c == Double.class) return n % 11 + 0.25;
        if (c == byte.class) return (byte) n;
        if (c == String.class) return "s" + n;
        if (c == byte[].class) return new byte[] {1, 2, (byte) n};
        if (c == int[].class) return new int[] {1, n % 5};
        if (c == long[].class) return new long[] {3L, n};
        if (c == float[].class) return new float[] {0.25f, 0.5f};
        if (c == UUID.class) return new UUID(n, 42);
        if (c == ResourceLocation.class) return new ResourceLocation("velvarix", "s" + n);
        if (c == BlockPos.class) return new BlockPos(n, 64, -n);
        if (c == ItemStack.class) {
            ItemStack stack = new ItemStack(Items.f_42526_, 2);
            stack.m_41784_().m_128359_("k", "v" + n);
            return stack;
        }
        if (c == Component.class) return Component.m_237113_("t" + n);
        // Every ServerPlayer parameter gets the same test player, named netsample, which
        // ChannelTap.leave logs out because the name starts with net.
        if (c == ServerPlayer.class) return TestServer.player("netsample");
        if (c == MinecraftServer.class) return TestServer.server();
        if (c == String[].class) return new String[] {"s" + n};
        if (c == CompoundTag.class) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("k", "v" + n);
            return tag;
        }
        if (c.isEnum()) {
            Object[] all = c.getEnumConstants();
            // Normal mode takes the last constant while bare mode takes the first, so both ends of
            // the ordinal range go through the codec.
            return all[all.length - 1];
        }
        // Any other class is built like a message, by the maker with the most parameters; on a tie
        // the earlier one in makers' list wins. A class with no public maker throws
        // IllegalArgumentException, which the round-trip test records as a fault.
        List<Executable> makers = makers(c);
        if (makers.isEmpty()) throw new IllegalArgumentException("no sample for " + c.getName());
        Executable widest = makers.get(0);
        for (Executable e : makers) if (e.getParameterCount() > widest.getParameterCount()) widest = e;
        Object built = build(widest);
        // a plain holder built empty gets its unset public fields filled
        for (Field f : c.getFields()) {
            int mod = f.getModifiers();
            try {
                if (!Modifier.isStatic(mod) && !Modifier.isFinal(mod) && f.get(built) == null) f.set(built, value(f.getGenericType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return built;
    }
}
