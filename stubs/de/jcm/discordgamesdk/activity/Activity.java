// Stand-in for the Discord Game SDK: a rich presence card.
package de.jcm.discordgamesdk.activity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Only stores the values set on it, and close does nothing, whereas the SDK's Activity wraps
 * native memory that close frees.
 */
public class Activity implements AutoCloseable {
    private String details = "";
    private String state = "";
    private final ActivityTimestamps timestamps = new ActivityTimestamps();
    private final ActivityAssets assets = new ActivityAssets();
    private ActivityButtonsMode buttonsMode = ActivityButtonsMode.SECRETS;
    private final List<ActivityButton> buttons = new ArrayList<>();

    public void setDetails(String details) { this.details = details; }
    public void setState(String state) { this.state = state; }
    public ActivityTimestamps timestamps() { return timestamps; }
    public ActivityAssets assets() { return assets; }
    public void setActivityButtonsMode(ActivityButtonsMode mode) { this.buttonsMode = mode; }
    public void addButton(ActivityButton button) {
        if (buttons.size() >= 2) throw new IllegalStateException("An activity holds at most two buttons");
        buttons.add(button);
    }
    @Override public void close() {}

    public static class ActivityTimestamps {
        private Instant start;

        public void setStart(Instant start) { this.start = start; }
    }

    public static class ActivityAssets {
        private String largeImage = "", largeText = "", smallImage = "", smallText = "";

        public void setLargeImage(String image) { largeImage = image; }
        public void setLargeText(String text) { largeText = text; }
        public void setSmallImage(String image) { smallImage = image; }
        public void setSmallText(String text) { smallText = text; }
    }
}
