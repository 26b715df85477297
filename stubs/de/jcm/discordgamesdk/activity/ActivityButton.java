// Stand-in for the Discord Game SDK: a button on a presence card.
package de.jcm.discordgamesdk.activity;

public class ActivityButton {
    private final String label;
    private final String url;

    public ActivityButton(String label, String url) {
        this.label = label;
        this.url = url;
    }
}
