// Stand-in for the host: de.jcm.discordgamesdk.Core.
package de.jcm.discordgamesdk;

public class Core {
}
