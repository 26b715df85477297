// Stand-in for the host: one option's value, with its name and default.
package net.minecraft.client;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String key;
    private final T initialValue;
    private final Consumer<T> onValueUpdate;
    T value;

    public OptionInstance(String key, T initialValue) { this(key, initialValue, v -> {}); }

    public OptionInstance(String key, T initialValue, Consumer<T> onValueUpdate) {
        this.key = key;
        this.initialValue = initialValue;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T m_231551_() { return value; }

    /**
     * No range check here; the game swaps an out-of-range value for the initial value.
     */
    public void m_231514_(T value) {
        if (value == null || value.equals(this.value)) {
            this.value = value == null ? initialValue : value;
            return;
        }
        this.value = value;
        onValueUpdate.accept(value);
    }

    public String key() { return key; }
    public T initialValue() { return initialValue; }

    @Override public String toString() { return key; }
}
