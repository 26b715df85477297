// Stand-in for the host: net.minecraft.server.level.TicketType, a reason to keep chunks loaded (all chunks stay loaded here).
package net.minecraft.server.level;

import java.util.Comparator;

import net.minecraft.util.Unit;

public class TicketType<T> {
    public static final TicketType<Unit> f_9442_ = m_9462_("start", (a, b) -> 0);

    private final String name;

    private TicketType(String name) { this.name = name; }

    public static <T> TicketType<T> m_9462_(String name, Comparator<T> comparator) { return new TicketType<>(name); }

    /**
     * Comparator and lifespan are dropped here; the real TicketType keeps both.
     */
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name); }

    @Override
    public String toString() { return name; }
}
