// Stand-in for the host: de.jcm.discordgamesdk.LogLevel.
package de.jcm.discordgamesdk;

public class LogLevel {
}
