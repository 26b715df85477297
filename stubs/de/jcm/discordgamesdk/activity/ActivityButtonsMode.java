// Stand-in for the host: de.jcm.discordgamesdk.activity.ActivityButtonsMode.
package de.jcm.discordgamesdk.activity;

public class ActivityButtonsMode {
}
