// Stand-in for the host: de.jcm.discordgamesdk.activity.Activity.
package de.jcm.discordgamesdk.activity;

public class Activity {
}
