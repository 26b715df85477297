// Stand-in for the Discord Game SDK: whether a card shows buttons or join secrets.
package de.jcm.discordgamesdk.activity;

public enum ActivityButtonsMode {
    SECRETS, BUTTONS
}
