// Stand-in for the host: the loading screen's progress bars and messages.
package net.minecraftforge.fml.loading.progress;

import java.util.ArrayList;
import java.util.List;

public class StartupNotificationManager {
    public record AgeMessage(int age, Message message) {
    }

    private static final List<ProgressMeter> PROGRESS = new ArrayList<>();
    private static final List<AgeMessage> MESSAGES = new ArrayList<>();

    /**
     * Nothing is ever added to either list in this stub, so both getters give empty lists, unlike
     * Forge's loading screen.
     */
    public static synchronized List<ProgressMeter> getCurrentProgress() {
        return List.copyOf(PROGRESS);
    }

    public static synchronized List<AgeMessage> getMessages() {
        return List.copyOf(MESSAGES);
    }
}
