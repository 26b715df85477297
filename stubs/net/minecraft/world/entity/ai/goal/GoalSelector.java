// Stand-in for the host: picks a mob's running goals by priority and free flags, and ticks them.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoalSelector {
    private final Set<Wrapped> available = new LinkedHashSet<>();
    private final Map<Goal.Flag, Wrapped> locked = new EnumMap<>(Goal.Flag.class);

    public GoalSelector() {}

    public void m_25352_(int priority, Goal goal) { available.add(new Wrapped(priority, goal)); }

    private boolean canReplaceAll(Wrapped w) {
        for (Goal.Flag f : w.goal.m_7684_()) {
            Wrapped holder = locked.get(f);
            if (holder != null && holder != w && !(holder.priority > w.priority && holder.goal.m_6767_())) return false;
        }
        return true;
    }

    /** Full pass: stop what may not go on, start what may, then tick the running goals. */
    public void m_25373_() {
        for (Wrapped w : new ArrayList<>(available)) {
            if (w.running && !w.goal.m_8045_()) w.stop();
        }
        locked.entrySet().removeIf(e -> !e.getValue().running);
        List<Wrapped> sorted = new ArrayList<>(available);
        // Goals are tried in priority order here; the game tries them in the order they were
        // added.
        sorted.sort((a, b) -> Integer.compare(a.priority, b.priority));
        for (Wrapped w : sorted) {
            // The game also skips goals whose flags are disabled.
            if (w.running || !canReplaceAll(w) || !w.goal.m_8036_()) continue;
            for (Goal.Flag f : w.goal.m_7684_()) {
                Wrapped holder = locked.get(f);
                if (holder != null && holder != w && holder.running) holder.stop();
                locked.put(f, w);
            }
            w.start();
        }
        m_186081_(true);
    }

    /** Ticks running goals: all when forced, else only those that ask to run every tick. */
    public void m_186081_(boolean force) {
        for (Wrapped w : new ArrayList<>(available)) {
            if (w.running && (force || w.goal.m_183429_())) w.goal.m_8037_();
        }
    }

    private static final class Wrapped {
        final int priority;
        final Goal goal;
        boolean running;

        Wrapped(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }

        void start() {
            if (running) return;
            running = true;
            goal.m_8056_();
        }

        void stop() {
            if (!running) return;
            running = false;
            goal.m_8041_();
        }
    }
}
