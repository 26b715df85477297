// Stand-in for the Discord Game SDK: a rich presence card.
package de.jcm.discordgamesdk.activity;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class Activity implements AutoCloseable {
    private String details = "";
    private String state = "";
    private final ActivityTimestamps timestamps = new ActivityTimestamps();
    private final ActivityAssets assets = new ActivityAssets();
    private ActivityButtonsMode buttonsMode = ActivityButtonsMode.SECRETS;
    private final List<ActivityButton> buttons = new ArrayList<>();

    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public ActivityTimestamps timestamps() { return timestamps; }
    public ActivityAssets assets() { return assets; }
    public ActivityButtonsMode getActivityButtonsMode() { return buttonsMode; }
    public void setActivityButtonsMode(ActivityButtonsMode mode) { this.buttonsMode = mode; }
    public void addButton(ActivityButton button) {
        if (buttons.size() >= 2) throw new IllegalStateException("An activity holds at most two buttons");
        buttons.add(button);
    }
    public List<ActivityButton> getButtons() { return List.copyOf(buttons); }
    @Override public void close() {}

    public static class ActivityTimestamps {
        private Instant start, end;

        public void setStart(Instant start) { this.start = start; }
        public Instant getStart() { return start; }
        public void setEnd(Instant end) { this.end = end; }
        public Instant getEnd() { return end; }
    }

    public static class ActivityAssets {
        private String largeImage = "", largeText = "", smallImage = "", smallText = "";

        public void setLargeImage(String image) { largeImage = image; }
        public String getLargeImage() { return largeImage; }
        public void setLargeText(String text) { largeText = text; }
        public String getLargeText() { return largeText; }
        public void setSmallImage(String image) { smallImage = image; }
        public String getSmallImage() { return smallImage; }
        public void setSmallText(String text) { smallText = text; }
        public String getSmallText() { return smallText; }
    }
}
