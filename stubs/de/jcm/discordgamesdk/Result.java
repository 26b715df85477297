// Stand-in for the Discord Game SDK: result codes.
package de.jcm.discordgamesdk;

public enum Result {
    /**
     * Two of the SDK's many result codes.
     */
    OK, NOT_RUNNING
}
