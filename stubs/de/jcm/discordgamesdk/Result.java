// Stand-in for the host: de.jcm.discordgamesdk.Result.
package de.jcm.discordgamesdk;

public class Result {
}
