// Stand-in for the host: a progress bar of the loading screen.
package net.minecraftforge.fml.loading.progress;

public class ProgressMeter {
    private final String name;
    private final int steps;
    private int current;
    private Message label;

    public ProgressMeter(String name, int steps) {
        this.name = name;
        this.steps = steps;
        this.label = new Message(name);
    }

    public String name() {
        return name;
    }

    public int steps() {
        return steps;
    }

    public float progress() {
        // Nothing in this stub advances current, so this is always 0, whereas Forge's meter moves
        // as loading proceeds.
        return steps == 0 ? 0f : (float) current / steps;
    }

    public Message label() {
        return label;
    }
}
