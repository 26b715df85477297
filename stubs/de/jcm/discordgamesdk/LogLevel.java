// Stand-in for the Discord Game SDK: log levels.
package de.jcm.discordgamesdk;

public enum LogLevel {
    /**
     * Only ERROR here; the SDK also has WARN, INFO and VERBOSE.
     */
    ERROR
}
