// Stand-in for the host: com.mojang.serialization.DataResult, a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Error suppliers are called at once, not lazily as in the library. flatMap on an error drops the
 * partial value, which the library would pass through the function.
 */
public final class DataResult<R> {
    private final R value;
    private final String error;
    private final R partial;

    private DataResult(R value, String error, R partial) {
        this.value = value;
        this.error = error;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get(), null); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return new DataResult<>(null, message.get(), partial); }

    public boolean isSuccess() { return error == null; }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<String> errorMessage() { return Optional.ofNullable(error); }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error == null) return Optional.ofNullable(value);
        onError.accept(error);
        return Optional.ofNullable(partial);
    }

    public R getOrThrow(boolean allowPartial, Consumer<String> onError) {
        if (error == null) return value;
        onError.accept(error);
        if (allowPartial && partial != null) return partial;
        throw new RuntimeException(error);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        if (error == null) return success(f.apply(value));
        return new DataResult<>(null, error, partial == null ? null : f.apply(partial));
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
        if (error == null) return f.apply(value);
        return new DataResult<>(null, error, null);
    }

    @Override
    public String toString() { return error == null ? "DataResult[" + value + "]" : "DataResult.Error[" + error + "]"; }
}
