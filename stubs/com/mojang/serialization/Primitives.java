// Stand-in for the host: the primitive codecs behind Codec.STRING, INT, FLOAT ... (a helper of this stand-in).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Encoding ignores the prefix, where the library's primitive codecs merge the value into it.
 */
final class Primitives {
    @SuppressWarnings("unchecked")
    static <A> Codec<A> of(String name, BiFunction<DynamicOps<Object>, Object, DataResult<A>> read,
                           BiFunction<DynamicOps<Object>, A, Object> write) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return read.apply((DynamicOps<Object>) ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success((T) write.apply((DynamicOps<Object>) ops, input));
            }

            @Override
            public String toString() { return name; }
        };
    }

    static <N extends Number> Codec<N> number(String name, Function<Number, N> convert) {
        return of(name, (ops, in) -> ops.getNumberValue(in).map(convert), (ops, n) -> ops.createNumeric(n));
    }
}
