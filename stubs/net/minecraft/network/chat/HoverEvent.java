// Stand-in for the host: net.minecraft.network.chat.HoverEvent, what hovering over a text shows.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStack;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> wanted) { return action == wanted ? (T) value : null; }

    @Override public boolean equals(Object o) { return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value); }

    @Override public int hashCode() { return Objects.hash(action, value); }

    @Override public String toString() { return "HoverEvent{action=" + action + ", value='" + value + "'}"; }

    public static class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item");

        private final String name;

        private Action(String name) { this.name = name; }

        public String m_130811_() { return name; }

        @Override public String toString() { return "<action " + name + ">"; }
    }

    /**
     * No equals here, so infos compare by identity; the real class compares item, count and tag,
     * so equal stacks give equal hover events.
     */
    public static class ItemStackInfo {
        private final ItemStack stack;

        public ItemStackInfo(ItemStack stack) { this.stack = stack; }

    }
}
