// Stand-in for the host: de.jcm.discordgamesdk.activity.ActivityButton.
package de.jcm.discordgamesdk.activity;

public class ActivityButton {
}
