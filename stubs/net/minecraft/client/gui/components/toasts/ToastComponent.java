// Stand-in for the host: the toasts being shown and those waiting; each shows for five seconds.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;

public class ToastComponent {
    private static final int SLOTS = 5;
    private static final int SHOW_TICKS = 100;
    private final Minecraft minecraft;
    private final List<ToastInstance<?>> visible = new ArrayList<>();
    private final Deque<Toast> queued = new ArrayDeque<>();

    public ToastComponent(Minecraft minecraft) { this.minecraft = minecraft; }

    public void m_94922_(Toast toast) { queued.add(toast); fill(); }

    public void m_94919_() {
        visible.clear();
        queued.clear();
    }

    public void tick() {
        // Every toast leaves after 100 ticks here, whereas in the game each toast decides while it
        // renders how long it stays shown.
        visible.removeIf(t -> ++t.age >= SHOW_TICKS);
        fill();
    }

    private void fill() {
        while (visible.size() < SLOTS && !queued.isEmpty()) visible.add(new ToastInstance<>(queued.poll()));
    }

    static class ToastInstance<T extends Toast> {
        private final T toast;
        private int age;

        ToastInstance(T toast) { this.toast = toast; }
    }
}
